/*
 * Extends the shared splash screen: getMainClass returns this app's MainActivity, the bundled
 * areas come unchanged from the base class, and the security text is turned off.
 */
package dk.dalretec.customers.vd.trafikinfo;

import dk.dalretec.customers.vd.core.model.Area;

import java.util.ArrayList;

/**
 * Java class for VD splash screen
 */
public class SplashScreenActivity extends dk.dalretec.customers.vd.core.SplashScreenActivity
{
    @Override
    protected Class getMainClass() {
        return dk.dalretec.customers.vd.trafikinfo.MainActivity.class;
    }

    @Override
    protected ArrayList<Area> getBundledAreas()
    {
        return super.getBundledAreas();
    }

    @Override
    protected boolean doSecurityText() {
        return false;
    }
}
