/*
 * Hosts the password reset steps as fragments in one container, starting with
 * ResetPasswordOneFragment. Each step is swapped in with replace and no back stack, so both the
 * title bar's back arrow and the system back leave the whole flow.
 */
package com.melvitix.payment.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvitix.payment.R;
import com.melvitix.payment.fragment.ResetPasswordOneFragment;

public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backButton;
    private TextView titleView;
    private String title="重置密码";
    /**
     * These fields are public and start empty, so other classes can read and set them between
     * steps; resetType is overwritten by the "type" extra, which is null when absent.
     */
    public String accountValue="";
    public String verifyValue="";
    public String resetType="";

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_reset_password);
        initTitleBar(title);
        resetType=getIntent().getStringExtra("type");
        FragmentTransaction fragmentTransaction=getSupportFragmentManager().beginTransaction();
        ResetPasswordOneFragment fragment1=new ResetPasswordOneFragment();
        fragmentTransaction.replace(R.id.container_f,fragment1);
        fragmentTransaction.commit();
    }
    public void showFragment(Fragment fragment){
        FragmentTransaction fragmentTransaction=getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container_f,fragment);
        fragmentTransaction.commit();
    }
    @Override
    protected void initTitleBar(String title) {
        titleView=(TextView)findViewById(R.id.menu_title);
        backButton=(ImageView)findViewById(R.id.main_back);
        backButton.setOnClickListener(this);
        backButton.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(title);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.main_back:
                finish();
                break;
            default:
                break;
        }
    }
}
