package alrolor.iou.core;

import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import alrolor.iou.core.data.ContactGetter;

/**
 * The app as the tests run it (robolectric.properties names it). Robolectric keeps one class loader
 * for all tests, so after each test the singletons that a new process would start without are
 * dropped: the LocalBroadcastManager, which would still hand every data change to the lists of
 * earlier tests' screens, SyncRoot's flags, the contacts cache and FileProvider's roots, which
 * would keep pointing into the first test's storage folder.
 */
public class TestIouApp extends IouApp implements TestLifecycleApplication {

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        try {
            drop(LocalBroadcastManager.class, "mInstance");
            drop(SyncRoot.class, "instance");
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ContactGetter.instance().dropCache();
    }

    private static void drop(Class<?> c, String field) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
