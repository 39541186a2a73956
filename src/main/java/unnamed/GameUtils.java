/*
 * Static helpers for an Android Chinese chess app: locale choice kept in shared preferences, JSON
 * game and puzzle saves stored as UTF-8 files under the app's files directory, a 90-cell board
 * padded into a 256-cell array, dialogs and toasts, and puzzle retrieval. Puzzles arrive either
 * from a bundled asset zip (extractPuzzlesIfEmpty, extractAsset, unzipStream) or from a download
 * (downloadPuzzles, downloadFile, unzipFile) into the app-name folder. listPuzzleSaves then reads
 * each file in its puzzle subfolder back as a GameSave. Both unzip paths use isWithin to check
 * that every entry resolves inside the target directory.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.lantarel.chinesechess.PlayActivity;
import com.lantarel.classes.GameSave;
import com.csgroup.chinesechess.R;
import com.daltavel.chess.ChessView;
import com.daltavel.chess.Engine;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class GameUtils {
	/**
	 * Holds one %s placeholder, meant to be filled with String.format.
	 */
	public static String wsChatUrl = "ws://chat-server.example:8000/websocket-chat/chat/%s";
	public static String roomListUrl = "http://chat-server.example/websocket-chat/connections?action=getroom";
	public static String puzzleUrl = "http://download.example/cotuong/puzzle.zip";
	/**
	 * ARGB ints with alpha 0xff, so both colors are fully opaque.
	 */
	public static int highlightColor = 0xff6e9cba;
	public static int blackColor = 0xff000000;
	/**
	 * Shared-preferences key written by saveLocalePreference and read by getSavedLocale.
	 */
	public static String localePrefKey = "LOCALE";
	
	/**
	 * Replaces any existing content, since the FileOutputStream is opened without append. The text
	 * is encoded as UTF-8, and try-with-resources closes the writer even if append throws.
	 */
	public static void writeFile(File file, String data, Context context) throws IOException {
		try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF8"))) {
			bw.append(data);
			bw.flush();
		}
	}
	
	/**
	 * Sets both the JVM default locale and this context's resource configuration to the saved
	 * language code. Later resource lookups through this context therefore use it. The fresh
	 * Configuration carries only the locale.
	 */
	public static void applyLocale(Context context){
		String lang = getSavedLocale(context);
		
		Locale locale = new Locale(lang); 
		Locale.setDefault(locale);
		Configuration config = new Configuration(); 
		config.locale = locale;
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
	}

	/**
	 * Returns false when the file could not be removed, including when it does not exist.
	 */
	public static boolean deleteSave(GameSave save) {
		File file = new File(save.getFilePath());
		return file.delete();
	}
	/**
	 * Compares canonical paths, so ".." segments and symlinks are resolved before the check. A
	 * separator is appended to the base so that a sibling such as /x/puzzleA does not pass as
	 * inside /x/puzzle. The base itself counts as inside.
	 */
	private static boolean isWithin(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	/**
	 * Creates destinationLocation/dirPath with all parents. A failure is only logged, and the
	 * caller carries on.
	 */
	private static void createFolder(String destinationLocation, String dirPath) {
        File f = new File(destinationLocation, dirPath);
        if (!f.isDirectory()) {
            if (!f.mkdirs()) {
                Logger.log("Decompress", "Failed to create folder "+f.getName());
            }
        }
    }
	
	/**
	 * Permits every operation on the calling thread, including network and disk access on the main
	 * thread, but only on API levels above 9.
	 */
	public static void relaxStrictMode () {
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
	}
	
	/**
	 * Copies the response body to destinationFilePath in 4 KB chunks. A non-200 code is only
	 * logged; getInputStream then throws for 4xx and 5xx responses, which lands in the catch. Any
	 * exception deletes the destination and returns, so a missing file signals a failed download.
	 */
	public static void downloadFile(String sourceUrl, String destinationFilePath) {
		URL url = null;
		HttpURLConnection connection = null;
	    OutputStream output = null;
	    InputStream input = null;
	    try {
			url = new URL(sourceUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.connect();

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Logger.log("downloadZipFile", "Server ResponseCode=" + connection.getResponseCode() + " ResponseMessage="
						   + connection.getResponseMessage());
			}
	        
            input = connection.getInputStream();
            Logger.log("downloadZipFile", "destinationFilePath="+destinationFilePath);
            File f = new File(destinationFilePath);
            // Returns false if the file already exists; the FileOutputStream below truncates it
            // either way.
            f.createNewFile();
            
            
            output = new FileOutputStream(destinationFilePath);

            byte data[] = new byte[4096];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
	    } catch (Exception e) {
	        e.printStackTrace();
	        // no partial or stale file is left for the caller to unzip
	        new File(destinationFilePath).delete();
	        return;
	    } finally {
	       
	        try {
	            if (output != null)
	                output.close();
	            if (input != null)
	                input.close();
	        } catch (IOException ignored) {
	        	ignored.printStackTrace();
	        }

	        if (connection != null)
	            connection.disconnect();
	    }
	    // Reached only after a complete copy; what follows only logs the parent path and the file
	    // name without ".zip".
	    File f = new File(destinationFilePath);
	    Logger.log("downloadZipFile", "f.getParentFile().getPath()="+f.getParentFile().getPath());
	    String folderName = f.getName().replace(".zip", "");
	    Logger.log("downloadZipFile", "f.getName()="+folderName);
	}
	/**
	 * Turns 10 rows of 9 cells into rows of 16 placed from index 51, so board[r*9+c] lands at
	 * padded[51+r*16+c]. Examples: board[0] goes to 51, board[9] to 67, and board[89] to
	 * 51+144+8=203. An input shorter than 90 throws ArrayIndexOutOfBoundsException.
	 */
	public static int[] padBoard(int[] board){
		ArrayList<Integer> cells = new ArrayList<Integer>();
		// The counter is advanced before the %9 test, so the 7 zeros follow the 9th, 18th and
		// later cells of each row.
		for (int i = 0; i < 90;) {
			cells.add(board[i]);
			i++;
			if (i % 9 == 0) {
				for (int j = 0; j < 7; j++)
					cells.add(0);
			}
		}
		int padded[] = new int[256];
		for (int i = 0; i < 256; i++) {
			if (i < 51)
				padded[i] = 0;
			else if (51 <= i && i <= 203) {
				// i-51 runs 0..152, which covers the 9 values of all ten rows. The last row's 7
				// padding zeros in cells (153..159) are never read.
				padded[i] = cells.get(i - 51);
			} else {
				padded[i] = 0;
			}
		}
		return padded;
	}

	/**
	 * Returns the platform's Settings.Secure.ANDROID_ID string for this device.
	 */
	public static String getAndroidId(Context context){
		return android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
	}
	
	public static String getSavedLocale(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// Falls back to "vi" when no language has been saved.
		return sharedPref.getString(localePrefKey, "vi");
	}
	
	/**
	 * Looks up one resource string in the saved language. On API 17 and later, a separate context
	 * is built from a copy of the configuration. On older versions, the shared Resources
	 * configuration is switched, read and restored. Both branches also change the JVM default
	 * locale.
	 */
	public static String getLocalizedString(int resourceId, Context context) {
		String text = null;
		String saved = getSavedLocale(context);
		Locale locale = new Locale(saved);
		Locale.setDefault(locale);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Configuration conf = new Configuration(context.getResources().getConfiguration());
			conf.setLocale(locale);
			Context localizedContext = context.createConfigurationContext(conf);
			text = localizedContext.getText(resourceId).toString();
		} else {
			Resources res = context.getResources();
			// Change locale settings in the app.
			Configuration conf = res.getConfiguration();
			Locale savedLocale = conf.locale;
			conf.locale = locale;
			res.updateConfiguration(conf, null); // second arg null means don't change
			text = res.getString(resourceId);
			// Restores the previous locale so later lookups through this Resources object are
			// unaffected.
			conf.locale = savedLocale;
			res.updateConfiguration(conf, null);
		}
		
		return text;
	}
	
	/**
	 * Parses each entry of files/<app name>/puzzle/ as a JSON GameSave and records its path, so
	 * deleteSave and savePuzzle target the same file. A file that fails to read is skipped. Any
	 * other exception ends the scan and returns the saves collected so far.
	 */
	public static ArrayList<GameSave> listPuzzleSaves(Context context) {
		ArrayList<GameSave> allGameSaves = new ArrayList<GameSave>();
		try {
			String path = String.format("%s/%s/puzzle/", GameUtils.getFilesDirPath(context), context.getString(R.string.app_name));
			File file = new File(path);
			// Creating the folder first means list() finds a directory rather than returning null
			// for a missing one.
			file.mkdirs();
			for (String name : file.list()) {
				String tempPath = String.format("%s%s", path, name);
				File f = new File(tempPath);
				try {
					String data = GameUtils.readFile(f, context);
					GameSave save = new JsonHelper().fromJson(data, GameSave.class);
					save.setFilePath(f.getPath());
					allGameSaves.add(save);
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return allGameSaves;
		} catch (Exception e) {
			e.printStackTrace();
			return allGameSaves;
		}
	}
	/**
	 * Seeds puzzles from the bundled puzzle.zip asset only when the puzzle folder has no entries.
	 * The archive is extracted into the parent app-name folder, so its own paths decide where
	 * files land.
	 */
	public static void extractPuzzlesIfEmpty(Context context) {
		try {
			 String path = String.format("%s/%s/puzzle/", GameUtils.getFilesDirPath(context), context.getString(R.string.app_name));
			 File file = new File(path);
			 file.mkdirs();
			 if (file.list().length == 0) {
			 	extractAsset(context, "puzzle.zip", file.getParent());
			 }
			 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the save that saveGame wrote for this mode. A missing or unreadable file yields a
	 * fresh save with direction 0, no board and player 0.
	 */
	public static GameSave loadGame(Context context, int chessMode) {
		String path = String.format("%s/%s/data_%s.txt", GameUtils.getFilesDirPath(context), context.getString(R.string.app_name), chessMode);
		File file = new File(path);
		if (file.exists() == false) {
			return new GameSave(0, null, chessMode, 0);
		}
		try {
			String data = GameUtils.readFile(file, context);
			return new JsonHelper().fromJson(data, GameSave.class);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new GameSave(0, null, chessMode, 0);
	}
	
	public static boolean isModeTenOrEleven(int chessMode) {
		return chessMode == 11 || chessMode == 10;
	}
	public static boolean isModeOneOrEleven(int chessMode) {
		return chessMode == 11 || chessMode == 1;
	}
	public static String getFilesDirPath(Context context) {
		return context.getFilesDir().getAbsolutePath();
	}

	/**
	 * Reuses the puzzle-save layout with the name row hidden. On Play, it copies the choices into
	 * save and opens PlayActivity with the save as JSON in the "puzzle_game" extra. The dialog can
	 * only be closed by a button. When finishActivity is true, context must be an Activity,
	 * because both buttons cast it.
	 */
	public static void showPlayPuzzleDialog(Context context, final GameSave save, final boolean finishActivity) {
		final Context appContext = context;
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setCancelable(false);
		dialog.setTitle(R.string.app_name);
		dialog.setIcon(R.drawable.ic_launcher);
		LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = factory.inflate(R.layout.popup_save_puzzle, null);
		
		v.findViewById(R.id.ll_name).setVisibility(View.GONE);
		
		dialog.setView(v);
		final RadioButton humanAndroidRadio = v.findViewById(R.id.rbHumanAndroid);
		final RadioButton redTurnRadio = v.findViewById(R.id.redTurn);
		final Spinner levelSpinner = v.findViewById(R.id.spLevel);
		
		dialog.setPositiveButton(R.string.button_play, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Mode 0 when the human-vs-Android option is checked, otherwise 10.
				int chessMode = 10;
				if (humanAndroidRadio.isChecked()) {
					chessMode = 0;
				} else {
					chessMode = 10;
				}
				save.setChessMode(chessMode);
				// Player 0 when red moves first, 1 otherwise.
				int player = redTurnRadio.isChecked() ? 0 : 1;
				save.setPlayer(player);
				
				// Spinner position plus 0.5; for example, the third entry (position 2) gives level
				// 2.5.
				float level = levelSpinner.getSelectedItemPosition() + 0.5f;
				save.setLevel(level);
				Intent intent=new Intent(appContext, PlayActivity.class);
		    	intent.putExtra("puzzle_game", new JsonHelper().toJson(save));
		    	appContext.startActivity(intent);
		    	if (finishActivity) {
		    		((Activity)appContext).finish();
		    	}
			}
		});
		
		dialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (finishActivity) {
		    		((Activity)appContext).finish();
				}
			}
		});
		dialog.create().show();
	}
	
	/**
	 * readLine strips line terminators and the lines are joined with nothing between them, so
	 * multi-line text comes back as one line. The JSON saves read here tolerate this, because
	 * whitespace between JSON tokens carries no meaning. The stream is opened before the try, so a
	 * failure to open throws with nothing to close.
	 */
	public static String readFile(File file, Context context) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader br = null;
	    String sCurrentLine = "";
		br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF8"));
		try {
			while ((sCurrentLine = br.readLine()) != null) {
				sb.append(sCurrentLine);
			}
		} finally {
			br.close();
		}
		
		return sb.toString();
	}
	
	/**
	 * Writes the engine state as JSON to data_<mode>.txt, the file loadGame reads. The state
	 * covers direction, mode, player, the view's last move and the board in padBoard's 256-cell
	 * layout. Write errors are only printed.
	 */
	public static void saveGame(Context context, Engine engine, ChessView chessView) {
		byte[] board = engine.getBoard();
		String path = String.format("%s/%s/data_%s.txt", GameUtils.getFilesDirPath(context), context.getString(R.string.app_name), engine.getChessMode());
		File file = new File(path);
		file.getParentFile().mkdirs();
		
		

		// Same layout as padBoard: board[r*9+c] ends up at padded[51+r*16+c]. Byte values are
		// widened with their sign kept.
		ArrayList<Integer> cells = new ArrayList<Integer>();
		for (int i = 0; i < 90;) {
			cells.add((int) board[i]);
			i++;
			if (i % 9 == 0) {
				for (int j = 0; j < 7; j++)
					cells.add(0);
			}
		}
		int padded[] = new int[256];
		for (int i = 0; i < 256; i++) {
			if (i < 51)
				padded[i] = 0;
			else if (51 <= i && i <= 203) {
				padded[i] = cells.get(i - 51);
			} else {
				padded[i] = 0;
			}
		}
		
		try {
			GameSave save = new GameSave(engine.getDirection(), padded, engine.getChessMode(), engine.getPlayer());
			save.setLastMove(chessView.getLastMove());
			String data = new JsonHelper().toJson(save);
			GameUtils.writeFile(file, data, context);
		} catch (IOException e) {
			e.printStackTrace();
		}
	
	}
	
	/**
	 * Overwrites the file the save already points to. A save with a null or empty path instead
	 * gets a new puzzle/data_<yyyyMMddHHmmss>.txt, and that path is not stored back into the save.
	 */
	public static void savePuzzle(Context context, GameSave save) {
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		String path = String.format("%s/%s/puzzle/", GameUtils.getFilesDirPath(context), context.getString(R.string.app_name));
		File dir = new File(path);
		dir.mkdirs();
		
		String filePath = save.getFilePath();
		if (save.getFilePath() == null || "".equals(save.getFilePath())) {
			filePath = String.format("%sdata_%s.txt", path, timeStamp);
		}
		File file = new File(filePath);
		// Recreates the folder when an existing save path points into a directory that is gone.
		file.getParentFile().mkdirs();
		try {
			String data = new JsonHelper().toJson(save);
			GameUtils.writeFile(file, data, context);
		} catch (IOException e) {
			e.printStackTrace();
		}
	
	}
	
	public static void saveLocalePreference(Context context, String locale) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// commit writes synchronously, so the value is stored before getSavedLocale next reads it.
		sharedPref.edit().putString(GameUtils.localePrefKey, locale).commit();
	}
	public static void showMessageDialog(Context context, String message) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		// A null listener means OK simply dismisses the dialog.
		dialog.setPositiveButton(context.getString(R.string.button_ok), null);
		dialog.setIcon(R.drawable.ic_launcher);
		dialog.setTitle(context.getString(R.string.app_name));
		dialog.setMessage(message);
		dialog.create().show();
	}
	
	public static void showToast(Context context, String message) {
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	/**
	 * Extracts every entry under extractTo and overwrites existing files. The first entry
	 * resolving outside extractTo aborts with an IOException, and entries written before it stay
	 * on disk. Parent folders are created per entry, because an archive may list files without
	 * their directory entries.
	 */
	public static void unzipFile(File zip, File extractTo) throws IOException {
		ZipInputStream in = new ZipInputStream(new BufferedInputStream(
				new FileInputStream(zip)));
		try {
			ZipEntry ze = null;
			while ((ze = in.getNextEntry()) != null) {
				File zipentry = new File(extractTo, ze.getName());
				if (!isWithin(extractTo, zipentry))
					throw new IOException("Entry is outside of the target directory: " + ze.getName());
				// A file entry needs its parent folder; a directory entry needs itself.
				File dir = ze.isDirectory() ? zipentry : zipentry.getParentFile();
				if (!dir.isDirectory() && !dir.mkdirs())
					throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
				if (ze.isDirectory()) {
					continue;
				}
				FileOutputStream out = new FileOutputStream(zipentry);
				try {
					byte[] buffer = new byte[8192];
					int len;
					// read returns -1 at the end of the current entry, and the next getNextEntry
					// moves on to the following one.
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			in.close();
		}
	}
	
	/**
	 * Unlike unzipFile, this skips escaping entries instead of aborting, and leaves files that
	 * already exist untouched. Any exception is logged and ends extraction, leaving later entries
	 * unprocessed. The try-with-resources also closes the caller's stream.
	 */
	public static void unzipStream(InputStream zipStream, String targetLocation) {
        
        //create target location folder if not exist
        createFolder(targetLocation, "");
        
        byte[] buffer = new byte[1024 * 10];
        
        try (ZipInputStream zin = new ZipInputStream(zipStream)) {
            // now iterate through each item in the stream. The get next
            // entry call will return a ZipEntry for each file in the stream
            FileOutputStream fout = null;
            ZipEntry ze = null;
            while((ze = zin.getNextEntry()) != null) {
                Logger.log("Decompress", "Unzipping " + ze.getName());
                if (!isWithin(new File(targetLocation), new File(targetLocation, ze.getName()))) {
                    Logger.log("Decompress", "Skipping entry outside of target folder " + ze.getName());
                    continue;
                }
                if(ze.isDirectory()) {
                    createFolder(targetLocation, ze.getName());
                }
                else {
                	File zipentry = new File(targetLocation, ze.getName());
                	// A repeated extraction leaves existing copies exactly as they are.
                	if (!zipentry.exists()) {
	                    if (!zipentry.createNewFile()) {
	                        Logger.log("Decompress", "Failed to create file "+zipentry.getName());
	                        // Skipping without reading works because getNextEntry discards the
	                        // rest of the current entry.
	                        continue;
	                    }
	                    // for each entry to be extracted
	                    fout = new FileOutputStream(zipentry);            
	                    try {
	                        int size = -1;
	                        while ((size = zin.read(buffer)) != -1) {
	                            fout.write(buffer, 0, size);
	                        }
	                        zin.closeEntry();
	                    } finally {
	                        fout.close();
	                    }
                	}
                }
                
            }
        } 
        catch(Exception e) {
            Logger.logError("Decompress", "unzip", e);
        }
        
    }
	
	/**
	 * Unzips the named asset into location, falling back to the app's files directory when
	 * location is null or empty. Only a failure to open the asset reaches this catch, because
	 * unzipStream logs its own errors.
	 */
	public static void extractAsset(Context context, String filename, String location) {
		try {
			if (location == null || location.length() == 0) {
				location = context.getFilesDir().getAbsolutePath();
			}
			GameUtils.unzipStream(context.getAssets().open(filename), location);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Downloads puzzle.zip into files/<app name>/ and unzips it into that same folder, blocking
	 * the calling thread on network I/O. If the download fails, downloadFile has deleted the zip,
	 * so unzipFile throws FileNotFoundException, the catch prints it, and nothing is extracted.
	 */
	public static void downloadPuzzles(Context context) {
		try {
			String zipFilePath = String.format("%s/%s/%s", GameUtils.getFilesDirPath(context), 
					context.getString(R.string.app_name), "puzzle.zip");
			GameUtils.downloadFile(puzzleUrl, zipFilePath);
			File zip = new File(zipFilePath);
			File extractTo = new File(zipFilePath).getParentFile();
			GameUtils.unzipFile(zip, extractTo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
