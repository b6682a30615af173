/*
 * Writes the debts, payments and notifications held by DBAdapter to external storage and reads
 * them back. performExport writes one readable CSV with a chosen separator. performBackup writes a
 * zip holding items.csv, payments.csv, notifications.csv and optional pictures. Both first
 * renumber records to array positions, so payments and notifications point at their item's
 * position rather than its database id. performRestore parses such a zip through Restore and hands
 * the arrays to DBAdapter.saveRestoreResult, then renames extracted pictures with the returned id
 * mapping and rebuilds notifications. The listing methods search the IOU/backup directory that
 * prepareDirectory creates.
 */
package alrolor.iou.core.data;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import alrolor.iou.core.IouApp;
import alrolor.iou.core.R;
import alrolor.iou.core.SyncRoot;
import alrolor.iou.core.business.NotificationController;
import alrolor.iou.core.helpers.ComparatorFilenameDesc;

public class Backup
{
	/**
	 * Returns a status code and a message: "0" on success, "1" when storage is not mounted, "2"
	 * when writing fails. separator replaces the commas of both header rows and is written between
	 * every field.
	 */
	public static String[] performExport(String separator)
	{
		if(!FileWriter.isSDReady())
			return new String[] { "1", "SD not mounted!" };
		
		Calendar c = Calendar.getInstance();
		DateFormat df = DateFormat.getDateInstance();
		NumberFormat formatter = new DecimalFormat("0.0000");
		
		// get all items
		DBAdapter da = IouApp.getDBAdapter();
		Item[] items = da.readItemsForBackup();
		Payment[] payments = da.readPayments();
		
		// reorder evertything
		for(int i = 0; i < items.length; i++)
		{
			// A payment is claimed by the first item with a matching id, then flagged backupPassed
			// so its rewritten itemid, now a position, cannot match a later item's original id.
			// For example, with item ids 7 then 0, a payment for item 7 gets itemid 0 on the first
			// pass; without the flag the second item, original id 0, would claim it again and set
			// it to 1. Unmatched payments keep the skipBackup value they were read with.
			for(int p = 0; p < payments.length; ++p)
			{
				if(!payments[p].backupPassed && payments[p].itemid == items[i].id)
				{
					payments[p].backupPassed = true;
					payments[p].skipBackup = false;
					payments[p].itemid = i;
				}
			}
			
			// The item id is rewritten only after the payment loop, because that loop compares
			// against the original id.
			items[i].id = i;
		}
		// After sorting, ids become positions in the sorted array, so exported payment ids run 0,
		// 1, 2 in that order.
		payments = Payment.sortByItemId(payments);
		for(int p = 0; p < payments.length; ++p)
			payments[p].id = p;
		
		File dir = prepareDirectory();
		File backupFile;
		
		// prepareDirectory ignores mkdir failures, so writability is checked here.
		if(!dir.canWrite())
			return new String[] { "2", "Failed writing to SD!" };
		
		String backupFileName = Environment.getExternalStorageDirectory() + "/IOU/backup/iou_export_" + nowToString() + ".csv";
		boolean writeSuccess = true;
		
		// export to CSV
		try
		{
			backupFile = new File(backupFileName);
			if(backupFile.exists())
				backupFile.delete();
			backupFile.createNewFile();
			
			FileOutputStream os = new FileOutputStream(backupFile);
			
			c.setTimeInMillis(System.currentTimeMillis());
			os.write(("IOU export " + df.format(c.getTime()) + "\r\n").getBytes());
			os.write("\r\nDebts\r\n".getBytes());
			os.write("Id,Person,Start,Due,End,Status,Comment,Direction,Name,Amount,Current amount\r\n".replace(",", separator).getBytes());

			// A failing item stops the loop and skips the payments section, but the stream is
			// still flushed and closed below.
			for(Item item : items)
			{
				if(!writeItem(item, os, formatter, c, df, true, separator))
				{
					writeSuccess = false;
					break;
				}
			}

			if(writeSuccess)
			{
				os.write("\r\nPayments\r\n".getBytes());
				os.write("Id,Item id,Date,Amount,Comment\r\n".replace(",", separator).getBytes());

				for(Payment payment : payments)
				{
					// Payments left with skipBackup set, for example those that matched no item,
					// are not exported.
					if(payment.skipBackup)
						continue;
					if(!writePayment(payment, os, formatter, c, df, true, separator))
					{
						writeSuccess = false;
						break;
					}
				}
			}
			
			os.flush();
			os.close();
		}
		catch(Exception e)
		{
			// Any exception, including one from createNewFile or the stream constructor, is
			// reported as a write failure.
			return new String[] { "2", "Failed writing to SD!" };
		}
		
		if(!writeSuccess)
			return new String[] { "2", "Failed writing to SD!" };
		
		// everything went succesfully
		return new String[] { "0", "Export file: /sdcard/IOU/backup/" + backupFileName.substring(backupFileName.lastIndexOf('/') + 1) };
	}
	
	/**
	 * Same return convention as performExport. When withPictures is true, each item's picture is
	 * added to the archive under the item's new position.
	 */
	public static String[] performBackup(boolean withPictures)
	{
		if(!FileWriter.isSDReady())
			return new String[] { "1", "SD not mounted!" };
		
		Calendar c = Calendar.getInstance();
		DateFormat df = DateFormat.getDateInstance();
		// Backup amounts keep two decimals.
		NumberFormat formatter = new DecimalFormat("0.00");
		
		// get all items
		DBAdapter da = IouApp.getDBAdapter();
		Item[] items = da.readItemsForBackup();
		Payment[] payments = da.readPayments();
		Notification[] notifs = da.readNotifications();

		File dir = prepareDirectory();
		
		if(!dir.canWrite())
			return new String[] { "2", "Failed writing to SD!" };
		
		String backupFileName = Environment.getExternalStorageDirectory() + "/IOU/backup/iou_backup_" + nowToString() + ".zip";
		File backupFile = new File(backupFileName);
		boolean writeSuccess = true;
		
		// write the zip archive
		try
		{
			if(backupFile.exists())
				backupFile.delete();
			backupFile.createNewFile();
			
			ZipOutputStream zipFile = new ZipOutputStream(new FileOutputStream(backupFile));
			// Favours speed over archive size; pictures are already compressed.
			zipFile.setLevel(Deflater.BEST_SPEED);
			
			// reorder evertything and add images (if any)
			for(int i = 0; i < items.length; i++)
			{
				for(Payment p : payments)
				{
					if(!p.backupPassed && p.itemid == items[i].id)
					{
						p.backupPassed = true;
						p.skipBackup = false;
						p.itemid = i;
					}
				}
				
				for(Notification n : notifs)
				{
					if(n.type == 4)
						n.skipBackup = true;
					else if(!n.backupPassed && n.itemid == items[i].id)
					{
						n.backupPassed = true;
						n.skipBackup = false;
						n.itemid = i;
					}
				}
				
				if(withPictures)
				{
					File img = new File(Environment.getExternalStorageDirectory() + "/IOU/" + String.valueOf(items[i].id) + ".jpg");
					if(img.exists())
					{
						FileInputStream inStream = new FileInputStream(img);
						// The buffer is sized to the whole file, and one read call fills it.
						byte imgBuf[] = new byte[(int) img.length()];
						inStream.read(imgBuf);
						
						ZipEntry imgEntry = new ZipEntry(String.valueOf(i) + ".jpg");
						zipFile.putNextEntry(imgEntry);
						zipFile.write(imgBuf);
						zipFile.closeEntry();
						
						inStream.close();
					}
				}
				
				items[i].id = i;
			}
			// Payments are not sorted in a backup; their ids are positions in read order.
			for(int p = 0; p < payments.length; ++p)
				payments[p].id = p;
			// Notifications never matched to an item get id -1, which writeNotification skips.
			for(int n = 0; n < notifs.length; ++n)
				notifs[n].id = notifs[n].backupPassed ? n : -1L;
			
			
			// items
			ZipEntry itemsFile = new ZipEntry("items.csv");
			zipFile.putNextEntry(itemsFile);
			// Each entry's first line is a version header; performRestore passes the first one it
			// reads to Restore.create.
			zipFile.write("v3.1.items.\r\n".getBytes());
			for(Item item : items)
			{
				// In backup mode writeItem ignores the delimiter and always uses ';'.
				if(!writeItem(item, zipFile, formatter, c, df, false, ""))
				{
					writeSuccess = false;
					break;
				}
			}
			zipFile.closeEntry();
			
			// payments
			if(writeSuccess)
			{
				ZipEntry paymentFile = new ZipEntry("payments.csv");
				zipFile.putNextEntry(paymentFile);
				zipFile.write("v3.1.payments.\r\n".getBytes());

				for(Payment payment : payments)
				{
					if(payment.skipBackup)
						continue;
					if(!writePayment(payment, zipFile, formatter, c, df, false, ""))
					{
						writeSuccess = false;
						break;
					}
				}
				zipFile.closeEntry();
			}
			
			// notifications
			if(writeSuccess)
			{
				ZipEntry notifFile = new ZipEntry("notifications.csv");
				zipFile.putNextEntry(notifFile);
				zipFile.write("v3.1.notifications.\r\n".getBytes());
				for(Notification notif : notifs)
				{
					if(notif.skipBackup)
						continue;
					// Notifications of type 10 or above are never backed up.
					if(notif.type >= 10)
						continue;
					if(!writeNotification(notif, zipFile, false))
					{
						writeSuccess = false;
						break;
					}
				}
				zipFile.closeEntry();
			}
			
			zipFile.flush();
			zipFile.close();
		}
		catch(Exception e)
		{
			writeSuccess = false;
		}
		
		// A failed backup removes the partial archive, so only complete archives appear in the
		// backup list.
		if(!writeSuccess && backupFile.exists())
			try { backupFile.delete(); } catch(Exception e) { }
		
		return writeSuccess ? new String[] { "0", "Backup file: /sdcard/IOU/backup/" + backupFileName.substring(backupFileName.lastIndexOf('/') + 1) } :
				new String[] { "2", "Failed writing to SD!" };
	}
	
	/**
	 * file names an archive inside IOU/backup and is used only when uri is null; otherwise the
	 * archive is read through the content resolver. Returns true only when parsing and saving both
	 * succeed.
	 */
	public static boolean performRestore(String file, Uri uri)
	{
		File backupFile = null;
		if(uri == null)
		{
			if(!FileWriter.isSDReady())
				return false;

			backupFile = new File(Environment.getExternalStorageDirectory() + "/IOU/backup/" + file);
			if(!backupFile.canRead())
				return false;
		}
		
		// The pictures are cleared before the archive is opened. The debts, payments and
		// notifications are replaced only when the whole archive has been read and saved.
		FileWriter.cleanAppDir();
		
		// get items and payments from backup
		Item[] items = null;
		Payment[] payments = null;
		Notification[] notifs = null;
		
		try
		{
			InputStream is;
			if(uri != null)
				is = IouApp.getContext().getContentResolver().openInputStream(uri);
			else
				is = new FileInputStream(backupFile);
			
			ZipInputStream zipStream = new ZipInputStream(is);
			ZipEntry entry;
			
			Restore restorer = null;
			
			// just to create instance
			ContactGetter.instance();
			
			while((entry = zipStream.getNextEntry()) != null)
			{
				// Every entry not ending in .csv is treated as a picture and copied to
				// IOU/temp_<name>; it is renamed after the ids are known.
				if(!entry.getName().toLowerCase().endsWith(".csv"))
				{
					// image; only the bare file name is used so the entry cannot escape the app directory
					byte[] buf = new byte[2048];
					FileOutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory() +
							"/IOU/temp_" + new File(entry.getName()).getName(), false);
					int size;
					while((size = zipStream.read(buf, 0, buf.length)) != -1)
						fos.write(buf, 0, size);
					fos.flush();
					fos.close();
				}
				else
				{
					// Names starting with "payments" or "notifications" pick those parsers; any
					// other .csv entry is parsed as items.
					int entity = 0;
					if(entry.getName().toLowerCase().startsWith("payments"))
						entity = 1;
					else if(entry.getName().toLowerCase().startsWith("notifications"))
						entity = 2;
					
					// The readers are never closed, because closing them would also close
					// zipStream and end the loop over entries.
					InputStreamReader reader = new InputStreamReader(zipStream);
					BufferedReader br = new BufferedReader(reader);
					
					// The header line is read from every entry, but only the first decides which
					// Restore is used; later headers are discarded.
					String line = br.readLine();
					if(restorer == null)
						restorer = Restore.create(line);
					
					if(entity == 0)
						items = restorer.parseItems(br);
					else if(entity == 1)
						payments = restorer.parsePayments(br);
					else
						notifs = restorer.parseNotifications(br);
				}
			}
			
			zipStream.close();
		}
		catch(Exception e)
		{
			return false;
		}
		
		// save items from back up
		long timeStart = System.currentTimeMillis();
		DBAdapter da = IouApp.getDBAdapter();
		// Any array is still null if the archive had no entry for it.
		Hashtable<Long, Long> ids = da.saveRestoreResult(items, payments, notifs);
		
		if(ids == null)
			return false;
		// Resetting the last sync time to 0 follows replacing the data.
		IouApp.getSettings().setLastSync(0);
		
		// Whole seconds, truncated: 2500 ms logs as 2s.
		int secs = Math.round(System.currentTimeMillis() - timeStart) / 1000;
		Log.d("DBAdapter", "Restore save time: " + String.valueOf(secs) + "s");

		// rename pictures
		try
		{
			File extDir = new File(Environment.getExternalStorageDirectory() + "/IOU");
			File[] listFiles = extDir.listFiles();
			for(File f : listFiles)
			{
				if(f.getName().startsWith("temp_")) try
				{
					// For example, temp_3.jpg with ids mapping 3 to 42 becomes 42.jpg. A name
					// without a numeric id or an extension, or an id without a mapping, throws,
					// and only that file is left as it is.
					long oldId = Long.parseLong(f.getName().substring(5).split("\\.")[0]);
					long newId = ids.get(oldId);
					String ext = f.getName().substring(5).split("\\.")[1];
					File dest = new File(Environment.getExternalStorageDirectory() + "/IOU/" + String.valueOf(newId) + "." + ext);
					
					f.renameTo(dest);
				}
				catch(Exception ex) { }
			}
		}
		catch(Exception ex) { }
		
		// always create notifications for the whole list on restore
		NotificationController.notifsForAllItems(IouApp.getSettings().Notifs,
				IouApp.getSettings().NotifsAdvance,
				IouApp.getSettings().NotifsTime);
		// The alarm is reinitialised only after notifications exist for every item.
		NotificationController.reinitAlarm();

		SyncRoot.instance().askForContactsPermission = true;
		
		// everything went succesully
		return true;
	}
	
	public static File[] listBackupFiles()
	{
		return listFiles(true);
	}
	
	public static File[] listExportFiles()
	{
		return listFiles(false);
	}
	
	public static File[] listFiles(boolean backup)
	{
		return listFiles(backup, 0);
	}
	
	/**
	 * Backups come first, then exports, each group sorted by ComparatorFilenameDesc. A startDate
	 * of 0 disables the date filter.
	 */
	public static File[] listAllFiles(long startDate)
	{
		File[] backups = listFiles(true, startDate);
		File[] exports = listFiles(false, startDate);
		
		File[] result = new File[backups.length + exports.length];
		System.arraycopy(backups, 0, result, 0, backups.length);
		System.arraycopy(exports, 0, result, backups.length, exports.length);
		return result;
	}
	
	/**
	 * A file is listed when its name starts with "backup" or "iou_backup" (or the export forms),
	 * ends with the extension, and was modified strictly after startDate.
	 */
	public static File[] listFiles(boolean backup, long startDate)
	{
		if(!FileWriter.isSDReady())
			return new File[] { };
		
		String fStart = backup ? "backup" : "export";
		String fStartIou = backup ? "iou_backup" : "iou_export";
		String fExt = backup ? "zip" : "csv";
		
		File dir = prepareDirectory();
		if(!dir.canRead())
			return new File[] { };
		
		ArrayList<File> al = new ArrayList<File>();
		
		File[] files = dir.listFiles();
		for(File file : files)
		{
			if(!(file.getName().startsWith(fStart) || file.getName().startsWith(fStartIou)))
				continue;
			// The extension is matched without its dot, so any name ending in "zip" or "csv"
			// passes.
			if(!file.getName().endsWith(fExt))
				continue;
			if(startDate != 0 && file.lastModified() <= startDate)
				continue;
			
			al.add(file);
		}
		
		Comparator<File> comp = new ComparatorFilenameDesc();
		Collections.sort(al, comp);
		
		return al.toArray(new File[al.size()]);
	}
	
	public static String[] listBackupFileStrings()
	{
		File[] backupFiles = Backup.listBackupFiles();
		String[] backupFileNames = new String[backupFiles.length];
		for(int i = 0; i < backupFiles.length; ++i)
			backupFileNames[i] = backupFiles[i].getName();
		return backupFileNames;
	}
	
	private static String nowToString()
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		return calendarToString(c);
	}
	
	/**
	 * Produces year_month_day_hour_minute_second. Only hour, minute and second are padded to two
	 * digits, so month 3 stays "3" while minute 5 becomes "05".
	 */
	public static String calendarToString(Calendar c)
	{
		String year = String.valueOf(c.get(Calendar.YEAR));
		String month = String.valueOf(c.get(Calendar.MONTH) + 1);
		String day = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
		String hour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
		String minute = String.valueOf(c.get(Calendar.MINUTE));
		String second = String.valueOf(c.get(Calendar.SECOND));

		if(hour.length() == 1) hour = "0" + hour;
		if(minute.length() == 1) minute = "0" + minute;
		if(second.length() == 1) second = "0" + second;

		return year + "_" + month + "_" + day + "_" + hour + "_" + minute + "_" + second;
	}
	
	/**
	 * With export true, writes one readable row: quoted text, localised dates and currency, and
	 * delimiter between fields. With export false, writes a ';' row of raw values, escaping ';' as
	 * !semicolon! and newlines as !br!. Returns false as soon as a write throws.
	 */
	private static boolean writeItem(Item it, OutputStream os, NumberFormat formatter, Calendar c, DateFormat df,
			boolean export, String delimiter)
	{
		if(export)
		{
			try
			{
				Resources res = IouApp.getContext().getResources();
				
				os.write((String.valueOf(it.id) + delimiter).getBytes());
				// Double quotes become single quotes, so the quoted field cannot be ended early.
				os.write(("\"" + it.contactname.replaceAll("\"", "'") + "\"" + delimiter).getBytes());
				c.setTimeInMillis(it.startdate);
				// Semicolons in the formatted date become spaces, so they cannot split a field
				// when ';' is the separator.
				os.write(("\"" + df.format(c.getTime()).replace(";", " ") + "\"" + delimiter).getBytes());
				c.setTimeInMillis(it.duedate);
				// A due date of 0 or below leaves the field empty but keeps its delimiter, so the
				// columns stay aligned.
				if(it.duedate > 0)
					os.write(("\"" + df.format(c.getTime()).replace(";", " ") + "\"" + delimiter).getBytes());
				else
					os.write(delimiter.getBytes());
				c.setTimeInMillis(it.enddate);
				if(it.enddate > 0)
					os.write(("\"" + df.format(c.getTime()).replace(";", " ") + "\"" + delimiter).getBytes());
				else
					os.write(delimiter.getBytes());
				// Only status 2 writes the repaid text; every other status leaves the column
				// empty.
				os.write((it.status == 2 ? res.getString(R.string.viewdebt_repaid) + delimiter : delimiter).getBytes());
				os.write(("\"" + it.comment.replaceAll("\"", "'").replaceAll("\n", " ").replaceAll("\r", "") + "\"" + delimiter).getBytes());
				// Direction 0 writes the "you owe" text and any other value writes "you are owed".
				os.write((it.direction == 0 ? res.getString(R.string.list_you_owe) + delimiter : res.getString(R.string.list_you_are_owed) + delimiter).getBytes());
				os.write(("\"" + it.name.replaceAll("\"", "'") + "\"" + delimiter).getBytes());
				os.write(("\"" + Settings.formatCurrency(it.amount, it.currency) + "\"" + delimiter).getBytes());
				os.write(("\"" + Settings.formatCurrency(it.curamount, it.currency) + "\"\r\n").getBytes());
			}
			catch(Exception ex)
			{
				return false;
			}
		}
		else
		{
			try
			{
				// Writes 24 fields in this fixed order, the last always 0; this order is the v3.1
				// items row.
				os.write((String.valueOf(it.id) + ";").getBytes());
				os.write((it.contactname.replaceAll(";", "!semicolon!") + ";").getBytes());
				os.write((String.valueOf(it.startdate) + ";").getBytes());
				os.write((String.valueOf(it.duedate) + ";").getBytes());
				os.write((String.valueOf(it.enddate) + ";").getBytes());
				os.write((String.valueOf(it.status) + ";").getBytes());
				os.write((it.comment.replaceAll(";", "!semicolon!").replaceAll("\n", "!br!").replaceAll("\r", "") + ";").getBytes());
				os.write((String.valueOf(it.direction) + ";").getBytes());
				os.write((String.valueOf(it.directioninit) + ";").getBytes());
				os.write((String.valueOf(it.type) + ";").getBytes());
				os.write((it.name.replaceAll(";", "!semicolon!") + ";").getBytes());
				os.write((formatter.format(it.amount) + ";").getBytes());
				os.write((formatter.format(it.curamount) + ";").getBytes());
				os.write((it.currency.replaceAll(";", "!semicolon!") + ";").getBytes());
				os.write((String.valueOf(it.modified) + ";").getBytes());
				os.write((formatter.format(it.payment) + ";").getBytes());
				os.write((String.valueOf(it.paymentPeriod) + ";").getBytes());
				os.write((String.valueOf(it.paymentDue) + ";").getBytes());
				os.write((String.valueOf(it.reoccurPeriod) + ";").getBytes());
				os.write((String.valueOf(it.reoccurDate) + ";").getBytes());
				os.write((String.valueOf(it.reoccured) + ";").getBytes());
				os.write((it.uid + ";").getBytes());
				os.write((it.parentUid + ";").getBytes());
				os.write((String.valueOf(0) + "\r\n").getBytes());
			}
			catch(Exception ex)
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Same two modes as writeItem. The export row has five fields and the backup row nine.
	 */
	private static boolean writePayment(Payment p, OutputStream os, NumberFormat formatter, Calendar c, DateFormat df,
			boolean export, String delimiter)
	{
		if(export)
		{
			try
			{
				os.write((String.valueOf(p.id) + delimiter).getBytes());
				os.write((String.valueOf(p.itemid) + delimiter).getBytes());
				c.setTimeInMillis(p.date);
				os.write(("\"" + df.format(c.getTime()).replace(";", " ") + "\"" + delimiter).getBytes());
				// The amount is formatted with an empty currency, because payments carry none.
				os.write(("\"" + Settings.formatCurrency(p.amount, "") + "\"" + delimiter).getBytes());
				os.write(("\"" + p.comment.replaceAll("\"", "'").replaceAll("\n", " ").replaceAll("\r", "") + "\"\r\n").getBytes());
			}
			catch(Exception ex)
			{
				return false;
			}
		}
		else
		{
			try
			{
				os.write((String.valueOf(p.id) + ";").getBytes());
				os.write((String.valueOf(p.itemid) + ";").getBytes());
				os.write((String.valueOf(p.date) + ";").getBytes());
				os.write((formatter.format(p.amount) + ";").getBytes());
				os.write((formatter.format(p.amountint) + ";").getBytes());
				os.write((p.comment.replaceAll(";", "!semicolon!").replaceAll("\n", "!br!").replaceAll("\r", "") + ";").getBytes());
				os.write((String.valueOf(p.type) + ";").getBytes());
				os.write((String.valueOf(p.status) + ";").getBytes());
				os.write((String.valueOf(p.dontchangeamount) + "\r\n").getBytes());
			}
			catch(Exception ex)
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Only the backup form exists; with export true it returns false. Rows with id -1, or with a
	 * type other than 2 or 4, are skipped but still count as success.
	 */
	private static boolean writeNotification(Notification n, OutputStream os, boolean export)
	{
		if(!export)
		{
			try
			{
				if(n.id == -1 || (n.type != 2 && n.type != 4))
					return true;
				
				os.write((String.valueOf(n.id) + ";").getBytes());
				os.write((String.valueOf(n.itemid) + ";").getBytes());
				os.write((String.valueOf(n.nexttime) + ";").getBytes());
				os.write((String.valueOf(n.repeat) + ";").getBytes());
				os.write((String.valueOf(n.type) + ";").getBytes());
				os.write((n.message.replaceAll(";", "!semicolon!").replaceAll("\n", "!br!").replaceAll("\r", "") + ";").getBytes());
				os.write((n.recreatePeriod + "\r\n").getBytes());
				return true;
			}
			catch(Exception ex)
			{
				return false;
			}
		}
		
		return false;
	}
	
	/**
	 * mkdir results are ignored; callers check canRead or canWrite on the returned directory.
	 */
	public static File prepareDirectory()
	{
		File dir = new File(Environment.getExternalStorageDirectory() + "/IOU");
		
		if(!dir.exists())
			dir.mkdir();
		
		File backupDir = new File(Environment.getExternalStorageDirectory() + "/IOU/backup");
		
		if(!backupDir.exists())
			backupDir.mkdir();

		return backupDir;
	}
}
