package es.renlavik.themes;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

import es.renlavik.themes.stubs.FeedServer;

/**
 * Robolectric with the feed replacement up before the first sandbox starts, and with Apache HTTP
 * taken from httpclient 4.5 rather than android-all's older copies of a few of its classes.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError, IOException {
        super(testClass);
        // Runs once per test class, before any sandbox, so the feed answers the app's first
        // request. The returned server is not kept.
        FeedServer.forApp(new File("stubs/feed"));
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquirePackage("es.renlavik.themes.stubs.")
                .build();
    }

    /**
     * Thumbnails still loading when a test ends would be shown in the next test's start-up, on a
     * screen of this one: the image loader drops them.
     */
    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            // Loaded through the sandbox's class loader, because the ImageLoader there is a
            // different class from the runner's own.
            Class<?> imageLoader = bootstrappedMethod.getDeclaringClass().getClassLoader()
                    .loadClass("com.nostra13.universalimageloader.core.ImageLoader");
            Object loader = imageLoader.getMethod("getInstance").invoke(null);
            if ((Boolean) imageLoader.getMethod("isInited").invoke(loader))
                imageLoader.getMethod("stop").invoke(loader);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The loader is stopped before super.afterTest tears the sandbox down.
        super.afterTest(method, bootstrappedMethod);
    }
}
