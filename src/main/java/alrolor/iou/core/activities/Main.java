package alrolor.iou.core.activities;

/**
 * The launcher screen. It is MainBase under the name that notifications and sign-in start.
 */
public class Main extends MainBase {
}
