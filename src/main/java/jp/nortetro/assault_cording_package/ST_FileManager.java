/*
 * Saves bitmaps and raw bytes to external storage, registers images with the system gallery, and
 * reads files back as bytes or bitmaps. Each write path checks that external storage is mounted,
 * then creates any missing directory, then writes through a FileChannel. Results come back as a
 * boolean, a Uri, or one of the RESULT_ codes; the async paths report through a listener instead.
 * IMG_FORMAT is static and shared, so a setImgFormat call changes the extension of every later
 * default name.
 */
package jp.nortetro.assault_cording_package;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ST_FileManager {
	/**
	 * Appended to the names built by getDefaultName only; it does not choose the compression
	 * format of any write here.
	 */
	private static String IMG_FORMAT = ".png";
	private final static String[] IMAGE_PROJECTION = {
		 MediaStore.Images.ImageColumns.DATA		//表示する項目（画像ファイルのフルパス）
	};

	/**
	 * Result codes returned by saveImg and passed to ST_OnFileManagerListener.onSaveResult.
	 */
	public static final int RESULT_OK					= 0;
	public static final int RESULT_IO_ERROR				= 1;
	public static final int RESULT_NOT_CREATE_FILE		= 2;
	public static final int RESULT_NOT_CREATE_DIR		= 3;

	public static final int RESULT_SD_ACCESS_ERROR	= 4;

	public static void setImgFormat(String format) {
		IMG_FORMAT = format;
	}

	/**
	 * 外部ストレージ（SD等）のマウント状態の確認.
	 *
	 * @return true:マウントが確認できた。false:マウントが確認できなかった。
	 */
	public static boolean checkMountedSD(){
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	/**
	 * デフォルトの保存ファイル名の生成.
	 *
	 * @return 生成された名前
	 */
	public static String getDefaultName(){
		Date mTime;
		try {
			mTime = new Date(System.currentTimeMillis());
		}catch (NullPointerException e) {
			mTime = new Date(System.nanoTime());
		}


        // The date and time formats follow the device's locale settings through
        // ST_ResManager.context, so separators and order vary from device to device.
        DateFormat mSdFormat = android.text.format.DateFormat.getDateFormat(ST_ResManager.context);
        StringBuilder mSb = new StringBuilder(mSdFormat.format(mTime));
        mSdFormat = android.text.format.DateFormat.getTimeFormat(ST_ResManager.context);
        mSb.append("_").append(mSdFormat.format(mTime)).append(IMG_FORMAT);
        //先程のフォーマットだけだと、「:」「/」が名前に含まれてしまうため、ちょっと処理
        Pattern mPattern = Pattern.compile(" ");
        Matcher mMacher = mPattern.matcher(mSb);
        String mStr = mMacher.replaceAll("_");
        // Runs after spaces become "_", so a time such as 10:05 ends up as 10-05 in the name.
        mPattern = Pattern.compile("/|:");
        mMacher = mPattern.matcher(mStr);
        return mMacher.replaceAll("-");
    }
	/**
	 * 画像保存.<br>
	 * 最下部の「写真」に自動で登録される
	 *
	 * @param name 保存ファイル名
	 * @return 保存先のUri
	 */
	public static Uri write(String name, Bitmap bmp, ContentResolver content){
		if (!checkMountedSD()) return null;

		// insertImage uses the name as the image title and returns the new entry's URI as a
		// string, or null when the insert fails.
		String img = MediaStore.Images.Media.insertImage(content, bmp, (name == null)? getDefaultName() : name, null);
		if (img != null) {
			return Uri.parse(img);
		} else {
			return null;
		}
	}

	/**
	 * 写真のパスを取得します。
	 *
	 * @param intent Intent
	 * @return 写真のパス
	 */
	public static String getImagePath(Intent intent) {
		String uri = intent.getData().toString();

		// The check only asks whether ".png" or ".jpg" occurs anywhere in the URI, not that it
		// ends with one; such file URIs skip the media query.
		if (uri.startsWith("file:///") &&
			(uri.lastIndexOf(".png") != -1 ||
			uri.lastIndexOf(".jpg") != -1)) {
			// getEncodedPath keeps percent-escapes, so a path with spaces comes back in escaped
			// form.
			return intent.getData().getEncodedPath();
		} else
		{
			String path = null;
			@SuppressWarnings("deprecation")
			Cursor cur = ST_ResManager.context.getContentResolver().query(
				intent.getData(),
				IMAGE_PROJECTION,
				null, null, null);
			if (cur != null) {
				if (cur.moveToFirst()) {
					// path stays null when the query finds no row.
					path = cur.getString(0);
				}
				cur.close();
			}
			return path;
		}
	}

	/**
	 * ダウンロードのパスを取得します。
	 *
	 * @return ファイル
	 */
	public static File getDownloadDir() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	}

	/**
	 * Always re-encodes as JPEG at quality 100, whatever the bitmap came from, so any transparency
	 * is lost.
	 */
	protected static byte[] convertBinary(Bitmap bmp) {
		// Streamの生成
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bmp.compress(CompressFormat.JPEG, 100, bos);
		byte[] array = bos.toByteArray();
		try {
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return array;
	}

	/**
     * 画像をSD内に保存します。
     * 読み込み時にパス指定で読み込む必要があります。
     *
	 * @param savePath 保存先(末尾に"/"がない場合は自動で追加する）
	 * @param fileName 保存ファイル名(拡張子付き）
	 * @param bmp 画像データ
	 * @param form 画像の保存フォーマット
	 * @return 保存処理の結果(この値は、RESULT_***で統一されている）
	 */
	public static int saveImg(String savePath, String fileName, Bitmap bmp, CompressFormat form) {
		// Adds a trailing slash so that savePath + fileName forms a path; "dir" becomes "dir/".
		if (savePath.lastIndexOf("/") != savePath.length() -1) {
			savePath += "/";
		}
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        	File dir = new File(savePath);
        	if (!dir.exists()) {
        		//保存先のフォルダが存在しない場合、そのフォルダを元に、ディレクトリを生成
        		if (!dir.mkdirs()) return RESULT_NOT_CREATE_DIR;
        	}

			// Returns the result of save directly, so a caller sees RESULT_OK,
			// RESULT_NOT_CREATE_FILE or RESULT_IO_ERROR from there.
			return save(new File(savePath + fileName), bmp, form);

        } else {
        	return RESULT_SD_ACCESS_ERROR;
        }
	}

	private static int save(File file, Bitmap bmp, CompressFormat form) {
		//出力用のFileChannelを生成
		FileChannel fc = null;
		ByteArrayOutputStream os = null;
        try {
            ST_Log.d(file.getPath());
            // The whole image is compressed into memory first and then written in one channel
            // write.
            if(!file.exists()) file.createNewFile();
            fc = (new FileOutputStream(file)).getChannel();

            os = new ByteArrayOutputStream();
            bmp.compress(form, 100, os);
            fc.write(ByteBuffer.wrap(os.toByteArray()));
        } catch (FileNotFoundException e) {
        	e.printStackTrace();
        	return RESULT_NOT_CREATE_FILE;
        } catch (IOException e) {
            e.printStackTrace();
            return RESULT_IO_ERROR;
        } finally {
            if (fc != null){
                try {
                	fc.close();
                	os.close();
                } catch (IOException e) {
                	e.printStackTrace();
                }
            }
        }

        return RESULT_OK;
	}

	/**
	 * Receives one RESULT_ code per asyncSaveImage call; mount and directory failures are reported
	 * on the caller's thread, and write outcomes on the worker thread.
	 */
	public interface ST_OnFileManagerListener {
		void onSaveResult(int errorCode);
	}

	/**
	 * Called with int sizes, this overload treats resizeX and resizeY as target pixel sizes, where
	 * -1 or less means unspecified.
	 */
	public static void asyncSaveImage(String savePath, String fileName, Bitmap bmp, int resizeX, int resizeY, boolean isKeepAspect, ST_OnFileManagerListener listener) {
		if (savePath.lastIndexOf("/") != savePath.length() -1) {
			savePath += "/";
		}
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        	File dir = new File(savePath);
        	if (!dir.exists()) {
        		//保存先のフォルダが存在しない場合、そのフォルダを元に、ディレクトリを生成
        		if (!dir.mkdirs()) { if (listener!=null)listener.onSaveResult(ST_FileManager.RESULT_NOT_CREATE_DIR); return; }
        	}

    		asyncSave(new File(savePath + fileName), bmp, resizeX, resizeY, isKeepAspect, listener);

        } else {
        	if (listener!=null)listener.onSaveResult(ST_FileManager.RESULT_SD_ACCESS_ERROR);
        }
	}

	/**
	 * Turns target pixel sizes into scale factors for the float overload of asyncSave.
	 */
	private static void asyncSave(File file, Bitmap bmp, int resizeX, int resizeY, boolean isKeepAspect, ST_OnFileManagerListener listener) {
		float sizeX = bmp.getWidth();
		float sizeY = bmp.getHeight();

		if (isKeepAspect) {
			if (resizeX <= -1 && resizeY <= -1) {
				//サイズ指定がない場合は等倍
				asyncSave(file, bmp, 1.0F, 1.0F, true, listener);
				return;
			}
			//片方だけ指定された場合は、もう片方にも同じ値を使う
			if (resizeX <= -1) {
				resizeX = resizeY;
			} else if (resizeY <= -1) {
				resizeY = resizeX;
			}

			// Example with a 1000x500 bitmap and resizeX 500, resizeY -1: resizeY becomes 500,
			// giving factors 0.5 and 1.0, which the float asyncSave then unifies to 0.5 for a
			// 500x250 result.
			asyncSave(file, bmp, resizeX / sizeX, resizeY / sizeY, true, listener);
		} else {
			// Without keepAspect each axis gets its own factor, target / source (500 / 1000 = 0.5);
			// an unspecified axis keeps its size.
			asyncSave(file, bmp, (resizeX <= -1 ? (int) sizeX : resizeX) / sizeX, (resizeY <= -1 ? (int) sizeY : resizeY) / sizeY, false, listener);
		}

	}

	/**
	 * Called with float values, this overload takes scale factors directly, where 1 means original
	 * size.
	 */
	public static void asyncSaveImage(String savePath, String fileName, Bitmap bmp, float factorX, float factorY, boolean isKeepAspect, ST_OnFileManagerListener listener) {
		if (savePath.lastIndexOf("/") != savePath.length() -1) {
			savePath += "/";
		}
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        	File dir = new File(savePath);
        	if (!dir.exists()) {
        		//保存先のフォルダが存在しない場合、そのフォルダを元に、ディレクトリを生成
        		if (!dir.mkdirs()) { if (listener!=null)listener.onSaveResult(ST_FileManager.RESULT_NOT_CREATE_DIR); return; }
        	}

    		asyncSave(new File(savePath + fileName), bmp, factorX, factorY, isKeepAspect, listener);

        } else {
        	if (listener!=null)listener.onSaveResult(ST_FileManager.RESULT_SD_ACCESS_ERROR);
        }
	}
	/**
	 *
	 * @param bmp 入力Bitmap
	 * @param factorX 横の拡大縮小倍率（1で等倍）
	 * @param factorY 縦の拡大縮小倍率（1で等倍）
	 */
	private static void asyncSave(final File file, final Bitmap bmp, final float factorX, final float factorY, final boolean keepAspect, final ST_OnFileManagerListener l) {
		// Runs the scaling, compression and write on a new thread, so this method returns before
		// the file exists.
		new Thread(new Runnable() {
			public void run() {
		        FileOutputStream fo = null;
		        FileChannel fc = null;
		        ByteArrayOutputStream os = null;
		        try {
		        	String pict = file.getName();
		        	final CompressFormat form;
		        	// A name ending in ".png" is written as PNG; names such as "photo.jpg" fall to
		        	// JPEG.
		        	if (pict.lastIndexOf(".png") == pict.length() - 4) {
		        		form = CompressFormat.PNG;
		        	} else {
		        		form = CompressFormat.JPEG;
		        	}

		        	Bitmap resize;
		        	// Scaling happens only when some factor is positive and not 1; factors of 1, 0
		        	// or below on both axes write the original bitmap.
		        	if ((factorX > 0 && factorX != 1)	|| (factorY>0 && factorY != 1)) {

						float bmpX = bmp.getWidth();
						float bmpY = bmp.getHeight();
						float scaleX = factorX;
						float scaleY = factorY;

						// With keepAspect both axes end up with one factor: when scaleX is 1,
						// scaleY is used; otherwise scaleX is copied to scaleY, unless the
						// comparison sends scaleY to both.
						if (keepAspect) {
							if (scaleX == 1) {
								scaleX = scaleY;
							} else {
								if (scaleY != 1 && !(bmpX*scaleX/(bmpY*scaleX) <= bmpX*scaleY/(bmpY*scaleY)))
									scaleX = scaleY;
								scaleY = scaleX;
							}
						}
		        		Matrix matrix = new Matrix();
		                matrix.setScale(scaleX, scaleY);
		                // The pixel size is truncated, so 333 at 0.5 becomes 166.
		                resize = Bitmap.createBitmap((int)(bmpX*scaleX), (int)(bmpY*scaleY), Config.ARGB_8888);
		                Canvas cv = new Canvas(resize);
		        		cv.drawBitmap(bmp, matrix, null);
		        		// The caller's bitmap is recycled once a scaled copy is drawn, so the
		        		// caller must not use bmp after a scaled save.
		        		bmp.recycle();
		        		System.gc();
		        	} else {
		        		resize = bmp;
		        	}


				    fo = new FileOutputStream(file);

					fc = fo.getChannel();

		        	os = new ByteArrayOutputStream();
					resize.compress(
							form
							, 100, os);

		    		fc.write(ByteBuffer.wrap(os.toByteArray()));

									// Reported only after the channel write returns; the streams
									// are closed afterwards in finally.
									if (l!=null)l.onSaveResult(ST_FileManager.RESULT_OK);
		        } catch (FileNotFoundException e) {
		        	e.printStackTrace();
		        	if (l!=null)l.onSaveResult(ST_FileManager.RESULT_NOT_CREATE_FILE);
		        } catch (IOException e) {
		            e.printStackTrace();
		        	if (l!=null)l.onSaveResult(ST_FileManager.RESULT_IO_ERROR);
		        } finally {
		            if (fc != null){
		                try {
		                	fc.close();
		                	os.close();
		                } catch (IOException e) {
		                	e.printStackTrace();
		                }
		            }

		            if (fo != null) {
			            try {
	            			fo.close();
		                } catch (IOException e) {
		                	e.printStackTrace();
		                }
		            }
		        }
			}
		}).start();
	}
	/**
	 * Writes raw bytes to dist/distName and overwrites an existing file; false covers an unmounted
	 * storage, a failed mkdirs and any write error.
	 */
	public static boolean save(String dist, String distName, byte[] binary) {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        	return false;
    	}

    	File dir = new File(dist);
    	if (!dir.exists()) {
    		//保存先のフォルダが存在しない場合、そのフォルダを元に、ディレクトリを生成
    		if (!dir.mkdirs()) return false;
    	}


		FileChannel channel = null;
		try {
			// distName is the file name inside dist.
			File file = new File(dir, distName);

			channel = (new FileOutputStream(file)).getChannel();
			channel.write(ByteBuffer.wrap(binary));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
        } finally {
            if (channel != null) {
                try {
                	channel.close();
                } catch (IOException e) {
                	e.printStackTrace();
                }
            }
        }
		return true;
	}
	//res は使用していない
	public static byte[] loadBinary(String filePath, boolean res) {
		// Stays null when the file cannot be opened or read, so callers must check for null.
		byte[] result = null;
		FileInputStream fis = null;
		FileChannel ch = null;
		ByteArrayOutputStream os = null;
		try {
			fis = new FileInputStream(filePath);
			ch = fis.getChannel();
			// Reads in 8196-byte chunks; an empty file stops the loop at once and yields an empty
			// array, not null.
			ByteBuffer bb = ByteBuffer.allocate(8196); // バッファ作成
			os = new ByteArrayOutputStream();
			int len;
			// The loop ends when read returns 0 or -1 at end of file.
			while ((len = ch.read(bb)) > 0) {
				os.write(bb.array(), 0, len);
				// clear resets the position so the next read refills the buffer from index 0,
				// matching the bb.array() offset 0 used by write.
				bb.clear();
			}
			result = os.toByteArray();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (os != null) {
				try{
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
        	if (ch != null && ch.isOpen()) {
                try {
                	ch.close();
                } catch (IOException e) {
                	e.printStackTrace();
                }
            }
        	if (fis != null) {
	        	try {
	        		fis.close();
	        	} catch (IOException e) {
	        		e.printStackTrace();
	        	}
        	}
		}
		return result;
	}
	/**
	 * BitmapFactory returns null for bytes it cannot decode; a null array throws here because of
	 * data.length.
	 */
	public static Bitmap decodeByteArray(byte[] data) {
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

}
