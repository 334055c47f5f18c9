// Stand-in for the ad hook (hooks.AdHook) that the ad paths call where an ad would load or show: does nothing.
package hooks;

public class AdHook {
    public static void run() {
    }
}
