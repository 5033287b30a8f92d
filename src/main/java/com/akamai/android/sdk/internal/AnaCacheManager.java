package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.StoragePreference;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * @description AnaCacheManager helps with administration of the different video download locations. This class
 * handles any video file movements.
 */

public class AnaCacheManager {
	private int totalFileCount;
	private int movedFileCount;
	private static final String logTag = "AnaCacheManager";
	private Context context = null;
    private static int moveProgress;
	public static final int BUFFER_SIZE = 32 * 1024;
	private static AnaCacheManager instance;

	/**
	 * Private constructor to disable instantiation
	 *
	 * @param context Application context
	 */
	private AnaCacheManager(final Context context) {
		this.context = context;
		totalFileCount = 0;
		movedFileCount = 0;
	}

    /**
     * Creates an instance of this class or returns an existing instance.
     *
     * @param context Android application context
     * @return AnaCacheManager an instance of this class
     */
    public static synchronized AnaCacheManager createAnaCacheManager(final Context context){
        if(instance == null){
            instance = new AnaCacheManager(context);
        }
        return instance;
    }

    private void incrementCurrentlyMovedFileCount() {
		synchronized (FileCopyTask.class) {
			// Runs on both copy threads, so the count and the broadcast are serialized on one
			// shared lock. A zero totalFileCount would throw here, but moveCache returns before
			// starting any copy when the source is empty. Progress is only broadcast on even
			// percentages that differ from the last one sent, e.g. 7 of 20 files gives 35 and is
			// skipped, 8 of 20 gives 40 and is sent.
			int progress = (++movedFileCount * 100)/totalFileCount;
			if (progress % 2 == 0 && progress != moveProgress) {
				moveProgress = progress;
				context.sendBroadcast(AnaStatusHelper.createMoveProgressIntent(context, progress));
			}
		}
	}

	/**
	 * Utility method for moving cached files from internal to external device or vice versa.
	 *
	 * @param source Initial path of the directory
	 * @param destination Destination path of the directory.
	 * @param resumed True when resuming an interrupted move: existing destination files are kept and
	 *                       only files larger than their existing copy are copied again.
	 */
	public void moveCache(final String source, final String destination, final boolean resumed) {
		long startTime = System.currentTimeMillis();
		ExecutorService executor = Executors.newFixedThreadPool(2);
		try{
			// The pending move state is recorded first so an interrupted move can be resumed; the
			// finally block clears it whether the move succeeds or fails.
			VocUtils.persistPendingMoveState(context,true, source, destination);
			File oldFolder = new File(source);
			File newFolder = new File(destination);
			if (oldFolder.isDirectory()) {
				totalFileCount = oldFolder.list().length;
				// A fresh move wipes any leftover destination so stale partial copies are not
				// counted as moved; a resumed move keeps them.
				if (newFolder.exists() && !resumed) {//we are in the middle of an interrupted move
					AnaDiskUtils.deleteDirectory(newFolder, false);
				}
				if (totalFileCount == 0) {
					// if the directory is empty just delete the folder
					AnaDiskUtils.deleteDirectory(oldFolder, true);
					return;
				} else {
					if (newFolder.mkdir() || newFolder.isDirectory()) {
						// On a resumed move the files already in the destination count as moved,
						// so progress starts from there, e.g. 5 of 20 already present starts at
						// 25.
						movedFileCount = newFolder.list().length; // set this for interrupted moves
						moveProgress = (movedFileCount * 100 )/totalFileCount;
						String[] oldFileNames = oldFolder.list();
						File oldFile;
						File newFile;
						List<Future<Void>> futureList = new ArrayList<Future<Void>>(
								oldFolder.listFiles() != null ? oldFolder.listFiles().length : 0);
						Future<Void> future;
						context.sendBroadcast(AnaStatusHelper.createMoveProgressIntent(context, moveProgress));
						for (int i = 0; i < oldFolder.list().length; ++i) {
							oldFile = new File(oldFolder, oldFileNames[i]);
							if (oldFile.isDirectory()) { // Ignore directories. Files must be only under source directory.
								Logger.e(logTag + ": Directory inside cache is not expected. Skipping directory move.");
							} else {
								// copy the files
								newFile = new File(newFolder, oldFileNames[i]);
                                //When resuming, only files larger than their existing copy are copied again.
                                if (!resumed || oldFile.length() > newFile.length()) {
									if (newFile.exists()) { // a partial copy counted above is counted again once copied
										synchronized (FileCopyTask.class) { movedFileCount--; }
									}
									future = executor.submit(new FileCopyTask(oldFile, newFile));
									futureList.add(future);
								}
							}
						}
						// Waits for every copy so that the database path and the source deletion
						// below only happen after all files are written; the first failed copy
						// surfaces as an ExecutionException.
						for (Future<Void> task : futureList) {
							task.get();
						}
					} else {
						throw new IOException("Cannot create " + destination);
					}
					// update previous path reference in DB
					ContentValues values = new ContentValues();
					values.put("sourcePath", destination);
					@SuppressWarnings("unused") // amount of rows affected ignored
					int updateCount = context.getContentResolver().update(
							Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()),
							values, "sourcePath=?", new String[] {source});
				}
				// Failure to delete the old folder is only logged, since the files already exist
				// at the destination and the database points there.
				try{
					AnaDiskUtils.deleteDirectory(oldFolder, true);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}catch (ExecutionException ee) {
			ee.printStackTrace();
			VocUtils.clearAndSync(context);
			context.sendBroadcast(AnaStatusHelper.createMoveProgressIntent(context, AnaConstants.MOVE_OPERATION_FAILED));
		}catch(InterruptedException ie){
			ie.printStackTrace();
			VocUtils.clearAndSync(context);
			context.sendBroadcast(AnaStatusHelper.createMoveProgressIntent(context, AnaConstants.MOVE_OPERATION_FAILED));
		}catch(CancellationException ce){
			ce.printStackTrace();
			VocUtils.clearAndSync(context);
			context.sendBroadcast(AnaStatusHelper.createMoveProgressIntent(context, AnaConstants.MOVE_OPERATION_FAILED));
		}catch (IOException ioe) {
			ioe.printStackTrace();
			VocUtils.clearAndSync(context);
			context.sendBroadcast(AnaStatusHelper.createMoveProgressIntent(context, AnaConstants.MOVE_OPERATION_FAILED));
		}catch (NullPointerException npe) {
			npe.printStackTrace();
			VocUtils.clearAndSync(context);
			context.sendBroadcast(AnaStatusHelper.createMoveProgressIntent(context, AnaConstants.MOVE_OPERATION_FAILED));
		}catch (Exception e) {
			// catch any other exception
			e.printStackTrace();
			VocUtils.clearAndSync(context);
			context.sendBroadcast(AnaStatusHelper.createMoveProgressIntent(context, AnaConstants.MOVE_OPERATION_FAILED));
		} finally {
			// Tasks already submitted keep running, and the wait has no practical timeout, so the
			// final state is not reset while a copy is still writing.
			executor.shutdown(); //Gracefully shutdown so current tasks will complete
			try{
				executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
			}catch(InterruptedException ie){
				ie.printStackTrace();
				context.sendBroadcast(AnaStatusHelper.createMoveProgressIntent(context, AnaConstants.MOVE_OPERATION_FAILED));
			}
			VocUtils.persistPendingMoveState(context, false, "", "");
			// -2 marks the end of the move, sent after success and after failure alike.
			context.sendBroadcast(AnaStatusHelper.createMoveProgressIntent(context, AnaConstants.MOVE_OPERATION_DONE));
			Logger.d(logTag + ": " + "Move completed with total move time ="+((System.currentTimeMillis()-startTime)));
			// These counters are shared with the copy threads and are only reset once they have
			// all finished.
			moveProgress = 0;
			movedFileCount = 0;
			totalFileCount = 0;
		}
	}
	
	/**
	 * Copies one file in BUFFER_SIZE chunks; the source is left in place and removed with its
	 * folder once all copies are done.
	 */
	class FileCopyTask implements Callable<Void> {
		File sourceFile;
		File destinationFile;
		public FileCopyTask (File sourceFile, File destinationFile) {
			this.sourceFile = sourceFile;
			this.destinationFile = destinationFile;
		}
		public Void call() throws Exception {
			return copyFile();
		}
		public Void copyFile() throws Exception {
			BufferedInputStream bis = null;
			BufferedOutputStream bos = null;
			try {
				// write the file
				byte[] buf = new byte[BUFFER_SIZE];
				bis = new BufferedInputStream(new FileInputStream(sourceFile));
				bos = new BufferedOutputStream (new FileOutputStream(destinationFile));
				int amountRead = 0;
				while (amountRead != -1) {
					amountRead = bis.read(buf);
					if (amountRead > 0) bos.write(buf, 0, amountRead);
				}
			} finally {
				// The moved count is incremented even when the copy throws, so progress can still
				// reach 100 after a failed file.
				if (bis != null) bis.close();
				if (bos != null) bos.close();
                incrementCurrentlyMovedFileCount();
			}
			return null;
		}
	}

	/**
	 * Reconciles the feed records with the files found on a newly mounted SD card.
	 *
	 * @param sdcardMediaPath The path to access the SD media.
	 */

	public void handleSDCardMount(String sdcardMediaPath) {

		Logger.d(logTag + ": handleSDCardMount called, sdcardMediaPath: " + sdcardMediaPath);

		Cursor cursor = context.getContentResolver().query(
				AnaProviderContract.CONTENT_URI_FEEDS, null, null, null, null);
		if(cursor != null){
			// Each row is handled independently: a failure on one feed is logged and the cursor
			// still advances in the finally block.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				try{
					AnaFeedItem item = new AnaFeedItem(cursor);
					File file = new File(sdcardMediaPath + item.getVideoFileName());
					File tempFile = new File(sdcardMediaPath + item.getVideoFileName() + "_temp");

					//look for url part download and update status
					ContentValues values = new ContentValues();

					String id[] = new String[] {item.getId()};

					// Only feeds with a full or "_temp" file on the card are touched; others keep
					// their current records.
					if (file.exists() || tempFile.exists()) {
						//if the file exists in both sd card and internal storage, delete
						File internalFile = new File(item.getSourcePath() + item.getVideoFileName());
						File tempInternalFile = new File(item.getSourcePath() + item.getVideoFileName() + "_temp");
						// When a copy also exists at the recorded source path, the card copy is
						// removed and the record left unchanged.
						if (internalFile.exists() || tempInternalFile.exists()) {
							Logger.d(logTag + ": " +
									"handleSDCardMount: deleting files for feed (also on internal mem) with title = "
									+ item.getTitle());
							deleteFeedFiles(item, sdcardMediaPath);
						} else {
							// Counts the card files whose names contain the video name without
							// being equal to it, such as part files.
							long tempFileLength = getPartialFileSize(item.getVideoFileName(), sdcardMediaPath);

							// Completed only when the part files together reach the expected size
							// and no "_temp" file remains.
							if (tempFileLength >= item.getSize() && !tempFile.exists()) {
								values.put("paused", false);
								values.put("resourceready", true);
								values.put("status", 0);
								values.put("downloadState", 3);
								values.put("bytesDownloaded",
										tempFileLength);
								values.put("downloadFailureErrorCode", -1);
								values.put("downloadCompletionTimestamp",
										System.currentTimeMillis());
								values.put("sourcePath", sdcardMediaPath);
								values.put("storagePreference",
										StoragePreference.PCD_DEFAULT.name());

								context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()),
										values, "_id=?", id);

							} else if (tempFile.exists()) {
								//partial download on the SD card: update path and downloaded bytes
								values.put("sourcePath", sdcardMediaPath);
								values.put("bytesDownloaded", tempFileLength);
								context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()),
										values, "_id=?", id);

							} else {
								Logger.d(logTag + ": " +
										"handleSDCardMount: deleting files for incomplete feed with title = "
										+ item.getTitle());
								deleteFeedFiles(item, sdcardMediaPath);
							}
						}
					}
				}catch(Exception e){
					Logger.e(logTag + "Exception in handleSDCardMount : " + e);
				} finally {
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
	}

	/**
	 * Returns 0 when the folder is missing or unreadable. Matching uses contains, so a file of
	 * another feed whose name contains this name is also counted.
	 */
	private long getPartialFileSize(String fileName, String filePath) {
		long fileSize = 0;
		File file = new File(filePath);
		if (file.exists()) {
			File[] listOfFiles = file.listFiles();
			if (listOfFiles != null) {
				for (File sourceFile : listOfFiles) {
					//if this is part file, add to file size
					if (sourceFile.getName().contains(fileName) &&
							!sourceFile.getName().equals(fileName)) {
						fileSize += sourceFile.length();
					}
				}
			}
		}
		return fileSize;
	}

    //Removes all files belonging to the feed's video (including partial ones) and its thumbnail
    //from the given path.
	private void deleteFeedFiles(AnaFeedItem feedItem, String filePath) {
		File file = new File(filePath);
		if (file.exists()) {
			File[] listOfFiles = file.listFiles();
			if (listOfFiles != null) {
				for (File sourceFile : listOfFiles) {
					if (sourceFile.getName().contains(feedItem.getVideoFileName())) {
						//rename and delete the matching files.
						File newFile = new File(sourceFile.getAbsolutePath() + System.currentTimeMillis());
						sourceFile.renameTo(newFile);
						newFile.delete();
					}
				}
			}
		}
		File iconThumbFile = new File(filePath + feedItem.getThumbFileName());
		if (iconThumbFile.exists()) {
			iconThumbFile.delete();
		}

	}
    /**
     * Returns progress for the ongoing cache move operation
     *
     * @return moveProgress int that contains the progress for the ongoing cache move operation
     */
    public static int getMoveProgress(){
        return moveProgress;
    }

}
