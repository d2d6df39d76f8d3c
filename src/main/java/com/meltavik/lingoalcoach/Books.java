package com.meltavik.lingoalcoach;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/* Books, importing and opening ePub files */

public class Books
{
	/* intentUri is only used for content:// URLs */

	public static void importBook(final String uriStr, final Uri intentUri)
	{
		// Captured outside the runnable so the posted code can reach the content resolver and
		// string resources.
		final Context ctxt = PolyApplication.getAppContext();

		PolyApplication.mainNativeToJS.handler.post(new Runnable() {@Override public void run()
		{
			FileOutputStream destZip = null;
			InputStream srcZip = null;
			HttpURLConnection downZip = null;
			// Stays empty except in the download branch, and is passed to JavaScript as it is.
			String bookUrl = "";

			Uri uri = Uri.parse(uriStr);
			String name = "";
			File dest = null;

			String baseDir = Utils.getDocumentDir() + "/books";

			File baseDirFile = new File(baseDir);
			if (!baseDirFile.exists()) baseDirFile.mkdirs();

			if (uriStr.startsWith("file://"))
			{
				File uriFile = new File(uri.getPath());
				String fileName = uriFile.getName();
				int dotIndex = fileName.lastIndexOf('.');
				// Only the last extension is removed: "my.novel.epub" becomes "my.novel", then
				// "my_novel" after normalizing.
				name = dotIndex == -1 ? fileName : fileName.substring(0, dotIndex);
				name = normalizeFilename(name);

				File dir = new File(baseDir + "/" + name);
				// An existing folder counts as already imported, so nothing is copied and the book
				// is simply opened.
				if (dir.exists())
				{
					/* book already imported, just open it */
				}
				else
				{
					try
					{
						// The zip sits inside the book's own folder, and unzip is given that path.
						String zipFile = baseDir + "/" + name + "/poly-book.zip";
						Utils.copyFile(uriFile, new File(zipFile));
						Utils.unzip(zipFile);
					}
					catch (Exception e)
					{
						/* no book to offer */
						e.printStackTrace();
						return;
					}
				}
			}
			else if (uriStr.startsWith("content://"))
			{
				try
				{
					uri = intentUri;

					try (Cursor c = ctxt.getContentResolver().query(uri, null, null, null, null))
					{
						// If the query gives no cursor or no row, the exception is caught and the
						// fallback name below is used.
						int nameIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
						c.moveToFirst();
						name = c.getString(nameIndex);
					}

					if (name != null)
					{
						int dotIndex = name.lastIndexOf('.');
						if (dotIndex != -1) name = name.substring(0, dotIndex);
						name = normalizeFilename(name);

						if (name.length() > 0)
						{
							dest = new File(baseDir + "/" + name);

							if (dest.exists())
								deleteDirectory(dest);
							if (!dest.mkdirs())
								dest = null;
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				if (dest == null)
				{
					// Fallback when there is no display name, it normalizes to an empty string, or
					// mkdirs fails.
					name = normalizeFilename(uri.getLastPathSegment());

					dest = new File(baseDir + "/" + name);
					if (dest.exists())
						deleteDirectory(dest);
					if (!dest.mkdirs())
						dest = null;
				}

				if (dest == null) return;

				try
				{
					// The stream is written to a shared temporary zip in baseDir and then renamed
					// into the book folder.
					String zipFile = baseDir + "/poly-book.zip";
					Utils.writeToFile(ctxt.getContentResolver().openInputStream(uri), zipFile);

					File tmpFile = new File(zipFile);
					String destPath = baseDir + "/" + name + "/poly-book.zip";
					File destFile = new File(destPath);
					if (!tmpFile.renameTo(destFile)) return;

					Utils.unzip(destPath);
				}
				catch (Exception e)
				{
					e.printStackTrace();

					AlertDialog.Builder alertDialog = new AlertDialog.Builder(PolyApplication.currentActivity)
						.setMessage(ctxt.getResources().getString(R.string.Message_NoContentProvider))
						.setIcon(android.R.drawable.ic_dialog_alert);

					alertDialog.setPositiveButton(ctxt.getResources().getString(R.string.Button_OK), new DialogInterface.OnClickListener()
					{
						// OK only dismisses the alert.
						public void onClick(DialogInterface dialog, int which) { }
					});

					alertDialog.show();
					return;
				}
			}
			else if (uriStr.endsWith(".epub"))
			{
				/* download book */

				bookUrl = uriStr;

				try
				{
					// For example, "war-and-peace.epub" gives "war-and-peace".
					name = uri.getLastPathSegment().split(".epub")[0];
					name = normalizeFilename(name);
					String zipFile = baseDir + "/" + name + "/poly-book.zip";

					File dir = new File(baseDir + "/" + name);
					if (dir.exists())
						deleteDirectory(dir);

					URL url = new URL(bookUrl);
					downZip = (HttpURLConnection)url.openConnection();
					downZip.connect();
					// Any response other than 200 stops the import without opening anything.
					if (downZip.getResponseCode() != HttpURLConnection.HTTP_OK)
					{
						Log.e("poly", "Download failed: " + url);
						return;
					}

					srcZip = downZip.getInputStream();
					String tmpZip = baseDir + "/poly-book.zip";
					destZip = new FileOutputStream(tmpZip);

					byte data[] = new byte[4096];
					int count;
					// Copies the body in 4 KB chunks until read returns -1.
					while ((count = srcZip.read(data)) != -1)
					{
						destZip.write(data, 0, count);
					}

					File tmpFile = new File(tmpZip);
					// The book folder is created only after the whole download has reached the
					// temporary file.
					if (!dir.mkdirs()) return;
					if (!tmpFile.renameTo(new File(zipFile))) return;

					Utils.unzip(zipFile);
				}
				catch (Exception e)
				{
					/* no book to offer */
					e.printStackTrace();
					return;
				}
				finally
				{
					// Runs on early returns too, so the streams are closed and the connection is
					// released.
					try
					{
						if (destZip != null) destZip.close();
						if (srcZip != null) srcZip.close();
					}
					catch (IOException ignored) { }

					if (downZip != null) downZip.disconnect();
				}
			}

			// Reached after a successful import or when the book folder already existed.
			openBook(name, bookUrl);
		}});
	}

	private static String normalizeFilename(String s)
	{
		// Every character other than an ASCII letter, digit, underscore or hyphen becomes "_": "Le
		// Petit Prince!" becomes "Le_Petit_Prince_".
		return s.replaceAll("[^A-Za-z0-9_-]", "_");
	}

	private static void deleteDirectory(File file)
	{
		// Depth first: listFiles gives null for plain files, so they are deleted directly. Results
		// of delete are ignored.
		File[] fileList = file.listFiles();

		if (fileList != null)
			for (File f : fileList)
				deleteDirectory(f);

		file.delete();
	}

	private static void openBook(final String name, final String bookUrl)
	{
		// The trailing slash makes this a directory URL for the book folder.
		final String bookDirUrl = "file://" + Utils.getDocumentDir() + "/books/" + name + "/";

		PolyApplication.mainNativeToJS.handler.post(new Runnable(){@Override public void run()
		{
			boolean isSelected = false;

			if (selectedList != null)
				for (String s : selectedList)
				{
					// This is a substring match, so any selected entry that contains the name
					// marks the book as selected.
					if (s.contains(name))
					{
						isSelected = true;
						break;
					}
				}

			// Each string is escaped before it goes into a single-quoted JavaScript argument, and
			// the call is evaluated for the home host.
			PolyApplication.mainNativeToJS.eval(String.format(Locale.US,
				"window.poly.canAddBook('%s', false, '%s', %s, '%s')",
				Utils.escape(bookDirUrl), Utils.escape(name), isSelected ? "true" : "false", Utils.escape(bookUrl)),
				Utils.getHomeHost());
		}});
	}

	/**
	 * Null until BrowseHost stores the page's first-books result, which is an empty array if the
	 * page returns null.
	 */
	public static String[] selectedList;
}
