package nl.dralarex.bierapp;

import org.a.a.m;
import org.a.a.n;
import org.acra.ACRA;

public class MainApplication extends com.zenmelin.app.MainApplication {
    @Override
    public void crashReportingCreated() {
        MainUtil.getEventBus().a( this );
    }

    @m
    public void onEvent( n rpcError ) {
        // Logged locally and sent as a silent ACRA report, so the app keeps running.
        rpcError.b.printStackTrace();

        ACRA.getErrorReporter().handleSilentException( rpcError.b );
    }
}
