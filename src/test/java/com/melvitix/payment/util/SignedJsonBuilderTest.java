/*
 * Checks that SignedJsonBuilder signs JSON request text keeping its trans_id, and that text which
 * isn't JSON makes both buildSignedDefaultKey and buildSigned throw IllegalArgumentException.
 */
package com.melvitix.payment.util;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class SignedJsonBuilderTest {

	@Test
	public void textThatIsNotJsonIsRefusedInsteadOfSigningTheLastRequest() throws Exception {
		SignedJsonBuilder builder = SignedJsonBuilder.getInstance();
		JSONObject login = new JSONObject(builder.buildSignedDefaultKey("{\"trans_id\":\"UserLogin\"}"));
		assertEquals("UserLogin", login.getString("trans_id"));
		for (boolean defaultKey : new boolean[] {true, false}) {
			try {
				String body = defaultKey ? builder.buildSignedDefaultKey("trans_id=SMSSend") : builder.buildSigned("trans_id=SMSSend");
				// Only reached when a body came back; the message shows what was signed.
				fail("signed " + body);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
