package net.obretro.tv;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.obretro.tv.purchase.PriceManager;
import net.obretro.tv.purchase.verification.VerificationManager;

/**
 * The app as the tests start it: Robolectric keeps static state from one test's process to the
 * next, so what a process sets up once (the pending-transaction store, the price request, the
 * memory cache of answers) is started afresh.
 */
public class TestObretroTvApp extends ObretroTvApp {

    @Override
    public void onCreate() {
        try {
            reset(VerificationManager.class, null, "manager");
            Field price = PriceManager.class.getDeclaredField("instance");
            price.setAccessible(true);
            reset(PriceManager.class, price.get(null), "purchaseManager");
            Method clear = Class.forName("net.obretro.api.RequestCache").getDeclaredMethod("clear");
            clear.setAccessible(true);
            clear.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    private static void reset(Class<?> type, Object owner, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, null);
    }
}
