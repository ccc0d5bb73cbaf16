/*
 * Once crash reporting is set up, the application subscribes to the shared event bus so that
 * exceptions thrown inside other subscribers are printed and sent to ACRA as silent reports.
 */
package nl.dralarex.bierapp;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.acra.ACRA;

public class MainApplication extends com.zenmelin.app.MainApplication {
    @Override
    public void crashReportingCreated() {
        MainUtil.getEventBus().register(this);
    }

    @Subscribe
    public void onEvent( SubscriberExceptionEvent event ) {
        event.throwable.printStackTrace();

        ACRA.getErrorReporter().handleSilentException( event.throwable );
    }
}
