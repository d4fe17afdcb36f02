package at.grid;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Helpers of the tests: captured standard output, windows that a job opens, files it leaves. */
public final class TestSupport {

    public interface Job {
        void run() throws Exception;
    }

    private TestSupport() {
    }

    /** What the job prints on standard output. */
    public static synchronized String out(Job job) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            job.run();
        } finally {
            System.setOut(old);
        }
        return buffer.toString("UTF-8");
    }

    /** The status with which the job ends the process (-1: it returns); here the process goes on. */
    public static int exitStatus(Job job) throws Exception {
        int[] status = {-1};
        class Exit extends Error {
        }
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new Exit();
            }
        });
        try {
            job.run();
        } catch (Exit e) {
            // the process would end here
        } finally {
            System.setSecurityManager(null);
        }
        return status[0];
    }

    /** The first showing window that matches, waiting up to 20 seconds for it. */
    @SuppressWarnings("unchecked")
    public static <W extends Window> W window(Class<W> type, Predicate<W> match) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            // looked up on the event thread, so that what it built is seen whole here
            Object[] found = new Object[1];
            try {
                java.awt.EventQueue.invokeAndWait(() -> {
                    for (Window w : Window.getWindows()) {
                        if (found[0] == null && type.isInstance(w) && w.isShowing() && match.test((W) w)) {
                            found[0] = w;
                        }
                    }
                });
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw new IllegalStateException(e.getCause());
            }
            if (found[0] != null) {
                return (W) found[0];
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /** The components of the given type below the container, in depth-first order. */
    public static <T extends Component> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }

    /** Closes every window the tests left open. */
    public static void disposeAll() {
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
    }
}
