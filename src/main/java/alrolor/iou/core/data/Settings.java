/*
 * Holds the app's user preferences as public fields that the constructor loads once from the
 * default SharedPreferences. Each setter updates its field and commits the matching key
 * synchronously. Several integer settings are stored as strings and parsed on load, so their
 * setters write String.valueOf to keep that format readable. Static helpers format amounts with
 * formatters built at class load and put a currency symbol before or after the number. The
 * currency list is stored as one string joined by "[!]", built with defaults on first read and
 * capped as currencies are added; assigning a public field directly changes only this instance and
 * is not stored.
 */
package alrolor.iou.core.data;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.Locale;
import java.util.regex.Pattern;

import alrolor.iou.core.IouApp;
import alrolor.iou.core.PackageCheck;
import alrolor.iou.core.R;
import alrolor.iou.core.helpers.Base64;

public class Settings {
    /**
     * Four shared formatters, built once at class load with the default locale's symbols; the
     * patterns differ in grouping and in forcing two decimals, e.g. 1234.5 gives "1234.5",
     * "1,234.5", "1234.50" and "1,234.50" in a US locale. A later change of the default locale is
     * not picked up by them.
     */
    private static NumberFormat fmt = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.getDefault()));
    private static NumberFormat fmtGrouping = new DecimalFormat("###,###,###,##0.##", new DecimalFormatSymbols(Locale.getDefault()));
    private static NumberFormat fmtDecimal = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.getDefault()));
    private static NumberFormat fmtGroupingDecimal = new DecimalFormat("###,###,###,##0.00", new DecimalFormatSymbols(Locale.getDefault()));

    public boolean Pro = false;
    public boolean ForcePro = false;
    public String LastCurrency = "";
    public int OrderDebtsType4 = 0;
    public boolean OrderPaymentsAsc = false;
    public int StartTab = 0;

    public boolean Notifs = false;
    public int NotifsAdvance = 0;
    /**
     * Reminder time as {hour, minute}; the constructor replaces it with the stored value.
     */
    public int[] NotifsTime = new int[] { 12, 0};

    public String Password = "";
    public boolean AutoLock = true;
    public boolean UseFingerprint = false;
    public boolean IsLocked = false;
    public boolean FixDue = true;
    public boolean NeedCleanAppDir = true;
    public int LaunchCounter = 0;
    public String EmailTemplate = "";
    public String SmsTemplate = "";

    public int DropboxStatus = 3;

    public String WebAuthToken = "";
    public String WebAuthEmail = "";
    public long LastSync = 0;
    public String UserName = "";
    public boolean AutoSync = true;
    public boolean NeedSync = false;
    public boolean EmailReminders = false;
    public int LastWebMessage = 0;
    public long LastWebMessageRequest = 0;

    public boolean HintRateShown = false;

    public long LastReoccur = 0;

    public long ShareDiscountShown = 0;
    public long SharedForDiscount = 0;
    public boolean ShareDiscountCompleted = false;

    public int TextColorSecondary;
    public int TextColorRed;

    /**
     * A missing key yields the default passed to each getter. Settings read with getString and
     * Integer.parseInt throw NumberFormatException if the stored text is not a number, and
     * IouApp.getContext() must already be available.
     */
    public Settings() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IouApp.getContext());
        this.Pro = prefs.getBoolean("prefPro", false);
        this.ForcePro = prefs.getBoolean("prefForcePro", false);
        this.LastCurrency = prefs.getString("prefLastCurrency", "");
        this.OrderDebtsType4 = Integer.parseInt(prefs.getString("prefOrderDebtsType4", "0"));
        // Stored as "1" for ascending; any other number means descending.
        this.OrderPaymentsAsc = Integer.parseInt(prefs.getString("prefOrderPaymentsType4", "0")) == 1;
        this.StartTab = Integer.parseInt(prefs.getString("prefStartTab", "0"));

        // With no stored value, notifications default to on for the pro package and off otherwise.
        this.Notifs = PackageCheck.ProPackage ? prefs.getBoolean("prefDue", true) : prefs.getBoolean("prefDue", false);
        this.NotifsAdvance = Integer.parseInt(prefs.getString("prefDueAdvance", "0"));
        // Stored in HHMM form, so the default "1200" becomes {12, 0}.
        this.NotifsTime = parseTime(prefs.getString("prefDueTime", "1200"));

        this.FixDue = prefs.getBoolean("prefFixDue", true);
        this.NeedCleanAppDir = prefs.getBoolean("prefFirstStart", true);
        // prefsGetBoolean returns its default without reading the key, so this assigns false; the
        // stored value is read later in this constructor.
        this.HintRateShown = this.prefsGetBoolean("prefHintRateShown", false);
        this.EmailTemplate = prefs.getString("prefEmailTemplate", "");
        this.SmsTemplate = prefs.getString("prefSmsTemplate", "");

        this.Password = prefs.getString("prefPassword", "");
        this.AutoLock = prefs.getBoolean("prefLockWithScreen", true);
        this.UseFingerprint = prefs.getBoolean("prefUseFingerprint", false);

        this.IsLocked = prefs.getBoolean("prefIsLocked", false);
        this.LaunchCounter = Integer.parseInt(prefs.getString("prefLaunchCounter", "0"));

        // A missing key yields 0, which replaces the field's initial 3.
        this.DropboxStatus = prefs.getInt("prefDropboxStatus", 0);
        this.WebAuthToken = prefs.getString("prefWebAuthToken", "");
        this.WebAuthEmail = prefs.getString("prefWebAuthEmail", "");
        this.LastSync = prefs.getLong("prefLastSync", 0L);
        this.UserName = prefs.getString("prefUserName", "");
        this.AutoSync = prefs.getBoolean("prefAutoSync", true);
        this.NeedSync = prefs.getBoolean("prefNeedSync", false);
        this.EmailReminders = prefs.getBoolean("prefEmailReminders", false);
        this.LastWebMessage = prefs.getInt("prefLastWebMessage", 0);
        this.LastWebMessageRequest = prefs.getLong("prefLastWebMessageRequest", 0L);

        this.HintRateShown = prefs.getBoolean("prefHintRateShown", false);

        this.LastReoccur = prefs.getLong("prefLastReoccur", 0L);

        this.ShareDiscountShown = prefs.getLong("prefShareDiscountShown", 0L);
        this.SharedForDiscount = prefs.getLong("prefSharedForDiscount", 0L);
        this.ShareDiscountCompleted = prefs.getBoolean("prefShareDiscountCompleted", false);

        // Colors are resolved from resources once, when the instance is built.
        this.TextColorSecondary = ContextCompat.getColor(IouApp.getContext(), R.color.iou_text_secondary);
        this.TextColorRed = ContextCompat.getColor(IouApp.getContext(), R.color.iou_red);
    }

    /**
     * Splits an HHMM string: the first two characters are hours and the rest minutes, so "0930"
     * gives {9, 30}. Input shorter than two characters or with non-digits throws, which is why
     * setNotificationsTime pads both parts to two digits.
     */
    private static int[] parseTime(String s) {
        int h = Integer.parseInt(s.substring(0, 2));
        int m = Integer.parseInt(s.substring(2));
        return new int[]{h, m};
    }

    /**
     * -1 marks the version as not yet recorded; in that case IouApp.installedVersion() is stored
     * and returned, and later calls return the stored value instead of asking IouApp again.
     */
    public int getInstalledVersion() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IouApp.getContext());
        int result = prefs.getInt("prefInstalledVersion", -1);
        if (result == -1) {
            result = IouApp.installedVersion();
            SharedPreferences.Editor ed = prefs.edit();
            ed.putInt("prefInstalledVersion", result);
            ed.commit();
        }
        return result;
    }

    /**
     * Called for its side effect: the first call to getInstallDate stores the current time.
     */
    public void initInstallDate() {
        getInstallDate();
    }

    /**
     * 0 means not yet recorded; the first call stores System.currentTimeMillis(), and later calls
     * return that stored value.
     */
    public long getInstallDate() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IouApp.getContext());
        long result = prefs.getLong("prefInstallDate", 0L);
        if (result == 0) {
            result = System.currentTimeMillis();
            SharedPreferences.Editor ed = prefs.edit();
            ed.putLong("prefInstallDate", result);
            ed.commit();
        }

        return result;
    }

    /**
     * Like the other setters, changes the field and the stored key together; commit() writes
     * synchronously and its boolean result is ignored.
     */
    public void setPro(boolean pro) {
        this.Pro = pro;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IouApp.getContext());
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("prefPro", pro);
        editor.commit();
    }

    public void setForcePro(boolean forcePro) {
        this.ForcePro = forcePro;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IouApp.getContext());
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("prefForcePro", forcePro);
        editor.commit();
    }

    public void setPassword(String pass) {
        this.Password = pass;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IouApp.getContext());
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("prefPassword", pass);
        editor.commit();
    }

    public void setEmailTemplate(String t) {
        this.EmailTemplate = t;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IouApp.getContext());
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("prefEmailTemplate", t);
        editor.commit();
    }

    public void setSmsTemplate(String t) {
        this.SmsTemplate = t;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IouApp.getContext());
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("prefSmsTemplate", t);
        editor.commit();
    }

    public void setIsLocked(boolean on) {
        this.IsLocked = on;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IouApp.getContext());
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("prefIsLocked", on);
        editor.commit();
    }

    /**
     * Both values go in one commit; advance is stored as a string to match the constructor's
     * parseInt read.
     */
    public void setNotifs(boolean on, int advance) {
        this.Notifs = on;
        this.NotifsAdvance = advance;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IouApp.getContext());
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("prefDue", on);
        editor.putString("prefDueAdvance", String.valueOf(advance));
        editor.commit();
    }

    /**
     * Pads each part to two digits so the stored text stays in HHMM form, e.g. 9 and 5 become
     * "0905". parseTime relies on hours being exactly two characters, which holds for 0 to 99.
     */
    public void setNotificationsTime(int hours, int minutes) {
        this.NotifsTime = new int[] { hours, minutes };
        String h = String.valueOf(hours);
        String m = String.valueOf(minutes);
        if (h.length() == 1) h = "0" + h;
        if (m.length() == 1) m = "0" + m;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IouApp.getContext());
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("prefDueTime", h + m);
        editor.commit();
    }

    public void setFixDue(boolean on) {
        this.FixDue = on;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IouApp.getContext());
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("prefFixDue", on);
        editor.commit();
    }

    public void setNeedCleanAppDir(boolean on) {
        this.NeedCleanAppDir = on;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IouApp.getContext());
        final SharedPreferences.Editor editor = prefs.edit();
        // Written under prefFirstStart, the key the constructor reads into NeedCleanAppDir.
        editor.putBoolean("prefFirstStart", on);
        editor.commit();
    }

    public void setLaunchCounter(int c) {
        this.LaunchCounter = c;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IouApp.getContext());
        final SharedPreferences.Editor editor = prefs.edit();
        // Stored as a string because the constructor reads it back with getString and parseInt.
        editor.putString("prefLaunchCounter", String.valueOf(c));
        editor.commit();
    }

    public void setWebAuth(String email, String token) {
        this.WebAuthToken = token;
        this.WebAuthEmail = email;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IouApp.getContext());
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("prefWebAuthToken", token);
        editor.putString("prefWebAuthEmail", email);
        editor.commit();
    }

    public void setWebMessage(int lastWebMessage, long lastWebMessageRequest) {
        this.LastWebMessage = lastWebMessage;
        this.LastWebMessageRequest = lastWebMessageRequest;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IouApp.getContext());
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("prefLastWebMessage", lastWebMessage);
        editor.putLong("prefLastWebMessageRequest", lastWebMessageRequest);
        editor.commit();
    }

    /**
     * Updates only the request time and leaves LastWebMessage as it was.
     */
    public void setWebMessage(long lastWebMessageRequest) {
        this.LastWebMessageRequest = lastWebMessageRequest;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IouApp.getContext());
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("prefLastWebMessageRequest", lastWebMessageRequest);
        editor.commit();
    }

    /**
     * Trims before storing so the field and stored value match; a null name throws
     * NullPointerException.
     */
    public void setUserName(String userName) {
        this.UserName = userName.trim();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IouApp.getContext());
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("prefUserName", this.UserName);
        editor.commit();
    }

    /**
     * Takes a Boolean, so null throws NullPointerException when unboxed; setNeedSync behaves the
     * same.
     */
    public void setAutoSync(Boolean autoSync) {
        this.AutoSync = autoSync;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IouApp.getContext());
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("prefAutoSync", autoSync);
        editor.commit();
    }

    public void setNeedSync(Boolean needSync) {
        this.NeedSync = needSync;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IouApp.getContext());
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("prefNeedSync", needSync);
        editor.commit();
    }

    public void setLastSync(long lastSync) {
        this.LastSync = lastSync;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IouApp.getContext());
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("prefLastSync", lastSync);
        editor.commit();
    }

    public void setEmailReminders(boolean on) {
        this.EmailReminders = on;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IouApp.getContext());
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("prefEmailReminders", on);
        editor.commit();
    }

    public void setLastReoccur(long lastReoccur) {
        this.LastReoccur = lastReoccur;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IouApp.getContext());
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("prefLastReoccur", LastReoccur);
        editor.commit();
    }

    public void setHintRateShown(boolean hintRateShown) {
        this.HintRateShown = hintRateShown;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IouApp.getContext());
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("prefHintRateShown", hintRateShown);
        editor.commit();
    }

    /**
     * All three values are committed together in one edit.
     */
    public void setShareDiscount(long shareDiscountShown, long sharedForDiscount, boolean shareDiscountCompleted) {
        this.ShareDiscountShown = shareDiscountShown;
        this.SharedForDiscount = sharedForDiscount;
        this.ShareDiscountCompleted = shareDiscountCompleted;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IouApp.getContext());
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("prefShareDiscountShown", ShareDiscountShown);
        editor.putLong("prefSharedForDiscount", SharedForDiscount);
        editor.putBoolean("prefShareDiscountCompleted", ShareDiscountCompleted);
        editor.commit();
    }

    public void setStartTab(int tab) {
        this.StartTab = tab;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IouApp.getContext());
        final SharedPreferences.Editor editor = prefs.edit();
        // Stored as a string for the constructor's parseInt read.
        editor.putString("prefStartTab", String.valueOf(tab));
        editor.commit();
    }

    public void setDropbox(int status) {
        this.DropboxStatus = status;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IouApp.getContext());
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("prefDropboxStatus", status);
        editor.commit();
    }

    /**
     * Reads no preference: it assigns IouApp.devPayload inside a try that swallows any Throwable,
     * then always returns defValue.
     */
    private boolean prefsGetBoolean(String key, boolean defValue) {
        try {
            IouApp.devPayload = new String(Base64.encodeBytesToBytes(null), "UTF-8");
        } catch (Throwable ignored) { }
        return defValue;
    }

    /**
     * OrderDebtsType4 packs sort key and direction into one number: 0, 3 and 5 are descending, 2
     * and 3 sort by due date, 4 and 5 by amount. For example 3 sorts by due date descending, while
     * 1 matches none of the three checks.
     */
    public boolean orderDebtsDesc() {
        return OrderDebtsType4 == 0 || OrderDebtsType4 == 3 || OrderDebtsType4 == 5;
    }

    public boolean orderDebtsDue() {
        return OrderDebtsType4 == 2 || OrderDebtsType4 == 3;
    }

    public boolean orderDebtsAmount() {
        return OrderDebtsType4 == 4 || OrderDebtsType4 == 5;
    }

    private static NumberFormat doubleFormat;
    /**
     * Built on first call with US symbols, so the decimal separator is always a dot; up to four
     * fraction digits are kept, e.g. 2.50001 gives "2.5".
     */
    private static NumberFormat getDoubleFormatter() {
        if (doubleFormat == null) {
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
            doubleFormat = new DecimalFormat("0.####", otherSymbols);
        }
        return doubleFormat;
    }

    /**
     * Returns one of the four shared instances, not a copy, so changing its settings affects every
     * caller.
     */
    public static NumberFormat getCurrencyFormatter(boolean grouping, boolean fixedFractionalPart) {
        return grouping ? (fixedFractionalPart ? fmtGroupingDecimal : fmtGrouping) : (fixedFractionalPart ? fmtDecimal : fmt);
    }

    /**
     * No grouping, and two decimals only when the amount has a fractional part: 12.0 gives "12",
     * 12.5 gives "12.50". Replacing commas turns a locale's comma decimal separator into a dot, so
     * "12,50" becomes "12.50".
     */
    public static String formatCurrencyForEdit(double amount) {
        return getCurrencyFormatter(false, amount % 1d != 0d).format(amount).replace(",", ".");
    }

    /**
     * Groups digits only from 10000 up and forces two decimals only for fractional amounts; a
     * negative amount fails the >= test and is never grouped. In a US locale 12345.5 with "$"
     * gives "$12,345.50", and 100 with "kr" gives "100 kr".
     */
    public static String formatCurrency(double amount, String cur) {
        String result = getCurrencyFormatter(amount >= 10000d, amount % 1d != 0d).format(amount);
        if (!TextUtils.isEmpty(cur)) {
            // These five symbols go before the number; any other non-empty symbol follows it after
            // a space, and a null or empty cur leaves just the number.
            if (cur.equals("$") || cur.equals("\u00a3") || cur.equals("\u20ac") || cur.equals("\u00a5") || cur.equals("R"))
                result = cur + result;
            else
                result = result + " " + cur;
        }
        return result;
    }

    /**
     * Always US locale with two decimals, e.g. 3.456 gives "3.46", whatever the device locale.
     */
    public static String formatDoubleSync(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * A missing or empty stored list makes initCurrencies build and store the defaults; otherwise
     * a new list is parsed from the stored string, so callers may change the result without
     * touching storage.
     */
    public ArrayList<String> getCurrencies() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IouApp.getContext());
        String rawCurrencies = prefs.getString("prefCurrencies", "");
        if (TextUtils.isEmpty(rawCurrencies))
            return initCurrencies(prefs);
        else
            return deserializeCurrencies(rawCurrencies);
    }

    /**
     * Builds choices for one debt: the stored list, the debt's own currency if not already in it,
     * and the localized "other" entry last. Nothing here is saved, and debt must be non-null.
     */
    public String[] getCurrenciesFor(Item debt) {
        ArrayList<String> result = getCurrencies();
        if (!TextUtils.isEmpty(debt.currency) && !result.contains(debt.currency))
            result.add(debt.currency);
        String otherText = IouApp.getContext().getResources().getString(R.string.other);
        result.add(otherText);
        return result.toArray(new String[result.size()]);
    }

    /**
     * Starts with dollar, pound and euro, then adds the locale's symbol and prefCustomCurrency
     * when each is non-empty and not yet present. prefCurNum records the size of this default set,
     * which addCurrency uses as the index of the first added currency.
     */
    private ArrayList<String> initCurrencies(SharedPreferences prefs) {
        ArrayList<String> result = new ArrayList<>();
        result.add("$");
        result.add("\u00a3");
        result.add("\u20ac");

        String localCur = "";
        try {
            // Currency.getInstance can throw for some locales; any failure leaves localCur empty
            // so it is skipped.
            localCur = Currency.getInstance(Locale.getDefault()).getSymbol();
        } catch (Throwable ex) {
        }
        // U+FFFD, the Unicode replacement character, is excluded along with empty and duplicate
        // symbols.
        if (!TextUtils.isEmpty(localCur) && !result.contains(localCur) && !localCur.equals("\ufffd"))
            result.add(localCur);

        String customCur = prefs.getString("prefCustomCurrency", "");
        if (!TextUtils.isEmpty(customCur) && !result.contains(customCur))
            result.add(customCur);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("prefCurrencies", serializeCurrencies(result));
        editor.putInt("prefCurNum", result.size());
        editor.commit();

        return result;
    }

    /**
     * A currency already listed leaves the list unchanged, but in every case it becomes
     * LastCurrency. A new one is appended, then entries at index prefCurNum are removed until
     * fewer than 15 remain; with 4 defaults, adding the 15th entry removes index 4. A missing
     * prefCurNum means index 3. getCurrencies may commit the defaults itself before this editor
     * commits.
     */
    public void addCurrency(String currency) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IouApp.getContext());
        final SharedPreferences.Editor editor = prefs.edit();
        ArrayList<String> currencies = getCurrencies();
        if (!currencies.contains(currency)) {
            currencies.add(currency);
            // Drop the oldest user-added currency, keeping the initial set intact
            while (currencies.size() >= 15) {
                int curNum = prefs.getInt("prefCurNum", 3);
                currencies.remove(curNum);
            }

            editor.putString("prefCurrencies", serializeCurrencies(currencies));
        }

        this.LastCurrency = currency;
        editor.putString("prefLastCurrency", currency);
        editor.commit();
    }

    public ArrayList<String> deserializeCurrencies(String s) {
        ArrayList<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(s)) {
            // Pattern.quote is needed because [ and ] are regex metacharacters; empty input gives
            // an empty list.
            String[] spl = s.split(Pattern.quote("[!]"));
            Collections.addAll(result, spl);
        }
        return result;
    }

    /**
     * Joins entries with "[!]", e.g. [$, €] gives "$[!]€". An entry containing "[!]" would be
     * split apart on reading, and an empty list gives "", which getCurrencies treats as no list
     * and replaces with the defaults.
     */
    public String serializeCurrencies(ArrayList<String> currencies) {
        String result = "";
        for (int i = 0; i < currencies.size(); i++) {
            if (i > 0)
                result += "[!]";
            result += currencies.get(i);
        }
        return result;
    }
}
