package dk.dalretec.customers.vd.core;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the list screens that set their own Toolbar as action bar (see
 * fragments.SubscriptionOverviewActivity). The subclass supplies the layout, the toolbar and the
 * lists; this class only fixes the AppCompat base so setSupportActionBar and
 * getSupportActionBar are available.
 */
public abstract class ActionBarListActivity extends AppCompatActivity {

}
