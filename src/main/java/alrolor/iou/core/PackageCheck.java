package alrolor.iou.core;

/**
 * Tells the paid package from the free one. This build is the free package.
 */
public class PackageCheck {
    public static final boolean ProPackage = false;
}
