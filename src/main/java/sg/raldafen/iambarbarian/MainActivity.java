package sg.raldafen.iambarbarian;

import android.app.Activity;
import android.os.Bundle;

import sg.velmemex.promo.Manager;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/** lay the cross promotion over the screen once it is downloaded **/
		Manager.setup(this);
	}
}
