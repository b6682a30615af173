/*
 * Saves, reads, shows and deletes JPEG photos stored as "<id>.jpg" in an IOU folder at the root of
 * external storage, and writes backup files under IOU/backup. readPhoto first decodes only the
 * image bounds, then passes them to calculateInSampleSize to pick a power-of-two downscale for a
 * 120-pixel thumbnail or for the app's preferred full size. If decoding fails, it retries once
 * with a smaller target. All members are static and share only the folder layout.
 */
package alrolor.iou.core.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import alrolor.iou.core.IouApp;

public class FileWriter {

   /**
    * Returns true whenever storage is mounted, even if the folder is not writable. Returns false
    * only when storage is unmounted or the file cannot be opened or closed.
    */
   public static boolean writeBitmapAsJpg(Bitmap bitmap, String filename) {
      // Stays false only if storage is not mounted.
      boolean result = false;

      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

         // The folder is created with mkdir, which creates only the last level; its result is not
         // checked, and canWrite decides below.
         File dir = new File(Environment.getExternalStorageDirectory() + "/IOU");
         if (!dir.exists()) dir.mkdir();

         if (dir.canWrite()) {
            File jpg = new File(dir, filename);

            // Any earlier file with the same name is deleted so the new image replaces it.
            if (jpg.exists()) jpg.delete();

            FileOutputStream out;
            try {
               out = new FileOutputStream(jpg);
               // Quality 100 gives the least JPEG compression.
               bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
               out.close();
            } catch (IOException e) {
               return false;
            }
         }
         result = true;
      }
      return result;
   }

   /**
    * Copies the bytes of src unchanged into the IOU folder under filename, with no decoding or
    * re-encoding. It follows the same return rules as writeBitmapAsJpg: true when storage is
    * mounted, even if the folder is not writable, and false when unmounted or when a stream fails.
    */
   public static boolean writeFileAsJpg(File src, String filename) {
      boolean result = false;

      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

         File dir = new File(Environment.getExternalStorageDirectory() + "/IOU");
         if (!dir.exists()) dir.mkdir();

         if (dir.canWrite()) {
            File dst = new File(dir, filename);

            if (dst.exists()) dst.delete();

            try {
               InputStream in = new FileInputStream(src);
               OutputStream out = new FileOutputStream(dst);

               // Transfer bytes from in to out
               byte[] buf = new byte[1024];
               int len;
               // read returns -1 at end of file, which ends the loop. The loop copies at most 1024
               // bytes per pass.
               while ((len = in.read(buf)) > 0) {
                  out.write(buf, 0, len);
               }
               in.close();
               out.close();
            } catch (FileNotFoundException e) {
               return false;
            } catch (IOException e) {
               return false;
            }


         }
         result = true;
      }
      return result;
   }

   /**
    * Returns null when the photo file for this id cannot be read or both decode attempts throw.
    */
   public static Bitmap readPhoto(long id, boolean thumb) {

      try {
         File file = new File(Environment.getExternalStorageDirectory()
                 + "/IOU/" + String.valueOf(id) + ".jpg");

         if (file.canRead()) {

            int preferredSize = IouApp.preferredFullImageSize();
            int thumbSize = 120;

            BitmapFactory.Options options = new BitmapFactory.Options();
            // A decode with inJustDecodeBounds set allocates no pixels; it only fills outWidth and
            // outHeight, which calculateInSampleSize needs.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);

            options.inJustDecodeBounds = false;
            options.inSampleSize = calculateInSampleSize(options, thumb ? thumbSize : preferredSize,
                    thumb ? thumbSize : preferredSize);
            try {
               return BitmapFactory.decodeFile(
                       file.getAbsolutePath(),
                       options
               );
            } catch (Throwable e) {
               System.gc();
               // preferredSize / 3 is integer division before rounding, so a preferred size of
               // 1000 gives 333.
               int smallSize = Math.round(preferredSize / 3);
               Log.d("IOU", "small size: " + smallSize);
               options.inSampleSize = calculateInSampleSize(options, thumb ? thumbSize / 2 : smallSize,
                       thumb ? thumbSize / 2 : smallSize);
               return BitmapFactory.decodeFile(
                       file.getAbsolutePath(),
                       options
               );
            }


         }
      } catch (Throwable t) {
         Log.d("IOU", "IMAGE FAILED");
      }
      return null;
   }

   public static void viewPhoto(Activity context, long id) {
      File file = new File(Environment.getExternalStorageDirectory()
              + "/IOU/" + String.valueOf(id) + ".jpg");
      if (file.canRead()) {
         Intent i = new Intent();
         i.setAction(Intent.ACTION_VIEW);
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri photoURI = FileProvider.getUriForFile(context,
                    context.getApplicationContext()
                            .getPackageName() + ".provider", file);
            i.setDataAndType(photoURI, "image/jpeg");
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
         } else {
            i.setDataAndType(Uri.parse("file://" + file.getAbsolutePath()), "image/jpeg");
         }

         context.startActivity(i);
      }
   }

   /**
    * Returns true when the file was writable and the delete call did not throw. The boolean that
    * File.delete returns is not used.
    */
   public static boolean delete(long id) {
      boolean result = false;
      File file = new File(Environment.getExternalStorageDirectory()
              + "/IOU/" + String.valueOf(id) + ".jpg");
      if (file.canWrite()) {
         try {
            file.delete();
            result = true;
         } catch (Exception ex) {
         }
      }
      return result;
   }

   /**
    * Deletes the plain files directly inside the IOU folder; subfolders such as backup and their
    * contents are left alone. If listFiles returns null, the loop throws, the exception is caught,
    * and the method returns false.
    */
   public static boolean cleanAppDir() {
      boolean result = false;
      if (isSDReady()) {
         try {
            File dir = new File(Environment.getExternalStorageDirectory()
                    + "/IOU");
            if (!dir.exists()) {
               dir.mkdir();
            }

            File[] files = dir.listFiles();
            for (File file : files) {
               if (!file.isDirectory()) {
                  file.delete();
               }
            }
            result = true;
         } catch (Exception ex) {
         }
      }
      return result;
   }

   public static boolean isSDReady() {
      return Environment.MEDIA_MOUNTED.equals(Environment
              .getExternalStorageState());
   }

   /**
    * Reads the whole file into one array. A length above Integer.MAX_VALUE changes when cast to
    * int, for example 3 GB becomes negative, so the check throws IOException instead of
    * allocating.
    */
   public static byte[] readFile(File file) throws IOException {
      // Open file
      RandomAccessFile rf = new RandomAccessFile(file, "r");
      try {
         // Get and check length
         long longlength = rf.length();
         int length = (int) longlength;
         if (length != longlength)
            throw new IOException();
         // Read file and return data
         byte[] data = new byte[length];
         rf.readFully(data);
         return data;
      } finally {
         rf.close();
      }
   }

   /**
    * Checks only the backup subfolder.
    */
   public static boolean fileExists(String filename) {
      File file = new File(Environment.getExternalStorageDirectory()
              + "/IOU/backup/" + filename);
      return file.exists();
   }

   /**
    * Runs Backup.prepareDirectory first, then creates or overwrites IOU/backup/filename with
    * content. Returns false if opening or writing throws.
    */
   public static boolean writeFile(String filename, byte[] content) {
      boolean result = false;
      FileOutputStream out;
      try {
         Backup.prepareDirectory();
         out = new FileOutputStream(Environment
                 .getExternalStorageDirectory()
                 + "/IOU/backup/" + filename);
         out.write(content);
         out.close();
         result = true;
      } catch (FileNotFoundException e) {
      } catch (IOException e) {
      }
      return result;
   }

   /**
    * Reads the raw resource one byte at a time and decodes it with the platform default charset.
    * Returns null on an IOException.
    */
   public static String readRawTextFile(Context ctx, int resId) {
      InputStream inputStream = ctx.getResources().openRawResource(resId);
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      int i;
      try {
         i = inputStream.read();
         while (i != -1) {
            byteArrayOutputStream.write(i);
            i = inputStream.read();
         }
         inputStream.close();
      } catch (IOException e) {
         return null;
      }
      return byteArrayOutputStream.toString();
   }

   /**
    * Returns the largest power of two that keeps both sides of the decoded image larger than the
    * requested size. For 4000x3000 and 120, the half sizes 2000x1500 pass at 1, 2, 4 and 8; at 16
    * they are 125x93, and 93 is not above 120, so the result is 16 and the decode is 250x187. An
    * image already within the request on either side gets 1.
    */
   public static int calculateInSampleSize(
           BitmapFactory.Options options, int reqWidth, int reqHeight) {
      // Raw height and width of image
      final int height = options.outHeight;
      final int width = options.outWidth;
      int inSampleSize = 1;

      if (height > reqHeight || width > reqWidth) {
         final int halfHeight = height / 2;
         final int halfWidth = width / 2;

         while ((halfHeight / inSampleSize) > reqHeight
                 && (halfWidth / inSampleSize) > reqWidth) {
            inSampleSize *= 2;
         }
      }
      return inSampleSize;
   }

}
