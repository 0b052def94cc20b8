/*
 * Callback contract with one method for each button of the confirm layout.
 */
package com.melvitix.payment.ui2;

/**
 * 对话框回调（包括：确定|取消）
 */
public interface DialogListener {
    void onPositive();
    void onNegative();
}
