/*
 * Pops up a menu of actions for one debt Item, anchored to a given view, and picks the menu
 * resource from the item's status and type. The edit and payment entries start an activity,
 * passing the item id as a string extra. The delete, close and reopen entries call DebtController.
 * Only when that call returns true do they flag that a sync is needed, broadcast a data change and
 * show a toast. A null item shows nothing.
 */
package alrolor.iou.core.fragments;

import android.content.Context;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import alrolor.iou.core.IouApp;
import alrolor.iou.core.R;
import alrolor.iou.core.activities.CreatePayment;
import alrolor.iou.core.activities.EditItem;
import alrolor.iou.core.business.DebtController;
import alrolor.iou.core.data.Item;

public class ContextMenuDebt {
    protected Context mContext;
    protected View mAnchorView;
    protected Item mDebt;

    /**
     * Only stores the references; the menu is built and shown later, in show().
     */
    public ContextMenuDebt(Item debt, Context context, View anchorView) {
        mContext = context;
        mAnchorView = anchorView;
        mDebt = debt;
    }

    public void show() {
        if (mDebt != null) {
            MenuBuilder menuBuilder = new MenuBuilder(mContext);
            MenuInflater inflater = new MenuInflater(mContext);
            // status 2: closed; type 0: item debt, otherwise money
            if (mDebt.status == 2) {
                inflater.inflate(R.menu.context_debt_closed, menuBuilder);
            } else {
                // Type 0 gets the general debt menu; any other type gets the money variant.
                inflater.inflate(mDebt.type == 0
                        ? R.menu.context_debt : R.menu.context_debt_money, menuBuilder);
            }

            MenuPopupHelper menuHelper = new MenuPopupHelper(mContext, menuBuilder, mAnchorView);
            menuHelper.setForceShowIcon(true);
            menuBuilder.setCallback(new MenuBuilder.Callback() {
                public void onMenuModeChange(MenuBuilder menu) { }

                @Override
                public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                    // Ids not matched below return false, so the menu framework treats them as
                    // unhandled.
                    boolean handled = true;
                    Intent changeIntent;

                    switch (item.getItemId()) {
                        case R.id.context_debt_edit:
                            changeIntent = new Intent();
                            // The target activity is set by its simple class name through
                            // IouApp.setIntentClass. The id is sent as a String under IouApp.ns()
                            // + ".ItemId", so the receiving activity has to read it as a string
                            // extra.
                            IouApp.setIntentClass(changeIntent, EditItem.class.getSimpleName());
                            changeIntent.putExtra(IouApp.ns() + ".ItemId", String.valueOf(mDebt.id));
                            mContext.startActivity(changeIntent);
                            break;
                        case R.id.context_debt_delete:
                            // If delete returns false, nothing else happens: no sync flag, no
                            // broadcast and no toast.
                            if (DebtController.delete(mDebt.id)) {
                                // Marks data as changed for the next sync, then notifies listeners
                                // so lists reload. Close and reopen use the same sequence.
                                IouApp.getSettings().setNeedSync(true);
                                IouApp.getInstance().sendBroadcastDataChanged();
                                Toast.makeText(IouApp.getContext(),R.string.toast_debtdeleted, Toast.LENGTH_SHORT)
                                        .show();
                            }
                            break;
                        case R.id.context_debt_close:
                            // Close is called with false, an empty string and null. As with
                            // delete, only a true result triggers the sync flag, broadcast and
                            // toast.
                            if (DebtController.close(mDebt.id, false,"", null)) {
                                IouApp.getSettings().setNeedSync(true);
                                IouApp.getInstance().sendBroadcastDataChanged();
                                Toast.makeText(IouApp.getContext(),R.string.toast_debtclosed, Toast.LENGTH_SHORT)
                                        .show();
                            }
                            break;
                        case R.id.context_debt_reopen:
                            if (DebtController.reopen(mDebt.id)) {
                                IouApp.getSettings().setNeedSync(true);
                                IouApp.getInstance().sendBroadcastDataChanged();
                                Toast.makeText(IouApp.getContext(),R.string.toast_debtreopened, Toast.LENGTH_SHORT)
                                        .show();
                            }
                            break;
                        case R.id.context_debt_payment:
                            changeIntent = new Intent();
                            IouApp.setIntentClass(changeIntent, CreatePayment.class.getSimpleName());
                            // Uses the same extra key and string form as the edit entry, so both
                            // activities read the id the same way.
                            changeIntent.putExtra(IouApp.ns() + ".ItemId", String.valueOf(mDebt.id));

                            mContext.startActivity(changeIntent);
                            break;
                        default:
                            handled = false;
                    }
                    return handled;
                }
            });
            menuHelper.show();
        }
    }
}
