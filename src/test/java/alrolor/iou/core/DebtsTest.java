package alrolor.iou.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import alrolor.iou.core.activities.EditItem;
import alrolor.iou.core.activities.Main;
import alrolor.iou.core.activities.PersonItems;
import alrolor.iou.core.activities.ViewItem;
import alrolor.iou.core.data.ContactGetter;
import alrolor.iou.core.data.Item;
import alrolor.iou.core.fragments.DebtsListFragment;
import contacts.ContactsProvider;

/** The debt, payment and person jobs, run from the screens as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class DebtsTest {
    static final String NS = "alrolor.iou.core";

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        shadowOf((Application) IouApp.getContext()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ContactGetter.instance().dropCache();
        SyncRoot.instance().viewHistory = false;
    }

    // ---- helpers ----

    static long contact(String name, String phone, String email) {
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        long id = Long.parseLong(IouApp.getContext().getContentResolver()
                .insert(ContactsContract.Contacts.CONTENT_URI, v).getLastPathSegment());
        v.clear();
        v.put("contact_id", id);
        v.put("data1", phone);
        IouApp.getContext().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, v);
        v.put("data1", email);
        IouApp.getContext().getContentResolver().insert(ContactsContract.CommonDataKinds.Email.CONTENT_URI, v);
        return id;
    }

    static Item debt(String who, int direction, double amount, String thing) {
        Item item = new Item();
        item.contactname = who;
        item.direction = item.directioninit = direction;
        item.type = thing == null ? 1 : 0;
        item.name = thing == null ? "" : thing;
        item.amount = item.curamount = amount;
        item.currency = "$";
        item.startdate = System.currentTimeMillis();
        IouApp.getDBAdapter().insertItem(item);
        return item;
    }

    static Item db(Item item) {
        return IouApp.getDBAdapter().getItem(item.id);
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    static <T extends Activity> T open(Class<T> screen, String key, String value) {
        Intent intent = new Intent(IouApp.getContext(), screen).putExtra(NS + key, value);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static View list(Main main, int tab) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (tab == 2 ? !(f instanceof DebtsListFragment)
                    : f instanceof DebtsListFragment && f.getArguments().getBoolean("argTheir") == (tab == 0))
                return f.getView();
        throw new AssertionError();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static RecyclerView.ViewHolder row(View root, int listId, int pos) {
        RecyclerView rv = root.findViewById(listId);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 3000);
        return rv.findViewHolderForAdapterPosition(pos);
    }

    static void click(int which) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    // ---- jobs ----

    @Test
    public void listsShowRowsTotalsAndPersonsAndReloadOnChange() throws Exception {
        Item ann = debt("Ann", 1, 10, null);
        debt("Ann", 1, 0, "Book");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        String pressmenu = main.getString(R.string.pressmenu);
        waitFor(() -> text(list(main, 1), R.id.fdl_txt_total).equals(pressmenu)
                && text(list(main, 0), R.id.fdl_txt_total).contains("$10"));
        waitFor(() -> row(list(main, 2), R.id.fdl_recycler_view, 0) != null);

        debt("Bob", 0, 5, null);
        IouApp.getInstance().sendBroadcastDataChanged();
        waitFor(() -> text(list(main, 1), R.id.fdl_txt_total).contains("$5"));

        row(list(main, 0), R.id.fdl_recycler_view, 1).itemView.performClick();
        Intent view = next(main);
        assertEquals(ViewItem.class.getName(), view.getComponent().getClassName());
        assertEquals(String.valueOf(ann.id), view.getStringExtra(NS + ".ItemId"));
    }

    @Test
    public void addOpensEditorWithTheDirectionOfTheRestoredTab() {
        IouApp.getSettings().setStartTab(1);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.main_fab).performClick();
        assertFalse(next(main).getBooleanExtra(NS + ".Direction", true));
        shadowOf(main).clickMenuItem(R.id.main_menu_add_item);
        assertFalse(next(main).getBooleanExtra(NS + ".Direction", true));

        Intent shortcut = new Intent("alrolor.iou.core.appshortcuts.ADD_DEBT");
        Main fromShortcut = Robolectric.buildActivity(Main.class, shortcut).setup().get();
        Intent edit = next(fromShortcut);
        assertEquals(EditItem.class.getName(), edit.getComponent().getClassName());
        assertEquals("0", edit.getStringExtra(NS + ".ItemId"));
        assertFalse(edit.getBooleanExtra(NS + ".Direction", true));
    }
}
