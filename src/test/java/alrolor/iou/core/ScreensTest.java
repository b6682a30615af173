/*
 * Smoke tests for the screens, with native graphics so views really draw. The first brings up what
 * Main needs — a contacts content provider, a bound billing service and a local Server on a free
 * port whose address goes into the system property iou.urlBase — then checks the three tabs, the
 * total and the floating button, and can write the drawn screen to a PNG. The second inserts one
 * debt and opens each activity with the intent extras it reads, passing only when a view from its
 * layout is found.
 */
package alrolor.iou.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import alrolor.iou.core.activities.About;
import alrolor.iou.core.activities.CreatePayment;
import alrolor.iou.core.activities.EditItem;
import alrolor.iou.core.activities.EmailReminders;
import alrolor.iou.core.activities.IouFull;
import alrolor.iou.core.activities.License;
import alrolor.iou.core.activities.Main;
import alrolor.iou.core.activities.MessageTemplate;
import alrolor.iou.core.activities.Password;
import alrolor.iou.core.activities.PersonItems;
import alrolor.iou.core.activities.Preferences;
import alrolor.iou.core.activities.SendInvite;
import alrolor.iou.core.activities.SignIn;
import alrolor.iou.core.activities.ViewImage;
import alrolor.iou.core.activities.ViewItem;
import alrolor.iou.core.data.Item;
import contacts.ContactsProvider;
import iouserver.Server;

/**
 * The app starts on Main, and every screen opens with its layout. With -Dscreenshot=FILE the main
 * screen is also saved as a PNG (the README's start command, which runs the app with its stand-ins).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

    @Test
    public void appStartsOnMain() throws Exception {
        // What the app needs from stubs/: the phone's contacts, Play billing and its web service.
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        // One contact is seeded through the helper in DebtsTest, so the contact lookups have a row
        // to return.
        DebtsTest.contact("Ann Lee", "555 0100", "ann@app.example");
        PurchaseTest.bindBilling();
        // Port 0 lets the server pick a free port, read back with getPort.
        Server server = new Server(0, null);
        server.start();
        // The app reads its service address from this property, so it talks to the local server.
        System.setProperty("iou.urlBase", "http://127.0.0.1:" + server.getPort());
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Runs work Main posted during start-up before the views are checked.
        ShadowLooper.idleMainLooper();

        TabLayout tabs = main.findViewById(R.id.tabs);
        // The tabs must appear in this order: theirs, mine, persons.
        assertEquals(3, tabs.getTabCount());
        assertEquals(main.getString(R.string.theirtab), tabs.getTabAt(0).getText().toString());
        assertEquals(main.getString(R.string.mytab), tabs.getTabAt(1).getText().toString());
        assertEquals(main.getString(R.string.personstab), tabs.getTabAt(2).getText().toString());
        assertTrue(main.findViewById(R.id.fdl_txt_total).isShown());
        assertTrue(main.findViewById(R.id.main_fab).isShown());

        String screenshot = System.getProperty("screenshot");
        // The screenshot is written only when the property is set and not empty.
        if (screenshot != null && !screenshot.isEmpty())
            saveScreenshot(main, screenshot);
        server.stop();
    }

    @Test
    public void everyScreenOpensWithItsLayout() {
        Item item = new Item();
        item.contactname = "Ann";
        item.type = 1;
        item.direction = 1;
        item.amount = item.curamount = 10;
        long id = IouApp.getDBAdapter().insertItem(item);
        // Every extra key is this namespace followed by a name such as ".ItemId".
        String ns = IouApp.ns();

        // ItemId "0" means a new debt; the screens below that show one get the inserted id as a
        // string.
        open(EditItem.class, R.id.edititem_txt_amount, new Intent().putExtra(ns + ".ItemId", "0"));
        open(ViewItem.class, R.id.vi_recycler_view, new Intent().putExtra(ns + ".ItemId", String.valueOf(id)));
        open(CreatePayment.class, R.id.payment_txt_amount, new Intent().putExtra(ns + ".ItemId", String.valueOf(id)));
        open(PersonItems.class, R.id.contact_recycler_view, new Intent().putExtra(ns + ".CntName", "Ann"));
        open(About.class, R.id.about_txt_status, new Intent());
        open(License.class, R.id.license_txt_3, new Intent().putExtra(ns + ".License", 1));
        open(MessageTemplate.class, R.id.messagetemplate_txt_template, new Intent().putExtra(ns + ".TemplateType", "sms"));
        open(SignIn.class, R.id.signin_txt_email, new Intent());
        open(SendInvite.class, R.id.invite_email, new Intent().putExtra(ns + ".CntName", "Ann").putExtra(ns + ".ItemId", String.valueOf(id)));
        open(EmailReminders.class, R.id.emails_btn, new Intent());
        open(IouFull.class, R.id.ioufull_progress, new Intent());
        open(Preferences.class, R.id.toolbar, new Intent());
        open(Password.class, R.id.password_txt, new Intent());
        // The image screen is given a drawable id and a title to show.
        open(ViewImage.class, R.id.viewimage_img, new Intent().putExtra(ns + ".ResId", R.drawable.emailexample).putExtra(ns + ".TitleString", "Example"));
    }

    private static void open(Class<? extends Activity> screen, int viewId, Intent intent) {
        // Points the intent at the screen so buildActivity launches it with the given extras.
        intent.setClass(IouApp.getContext(), screen);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // The class name is the failure message, so a failure names the screen that lacked the
        // view.
        assertNotNull(screen.getSimpleName(), activity.findViewById(viewId));
    }

    private static void saveScreenshot(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Measures and lays out the whole window at exactly 1080 × 1920 so it draws at full size
        // without being attached to a display.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 does not change the output;
            // try-with-resources closes the file even when writing fails.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
