// Stand-in for the DangBei billing service, which is not rebuilt: it answers unpaid at once.
package com.dangbei.dangbeipaysdknew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class DangBeiPayActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent result = new Intent();
		result.putExtra("back", 0);
		result.putExtra("Out_trade_no", getIntent().getStringExtra("order"));
		setResult(RESULT_OK, result);
		finish();
	}
}
