/*
 * Launches the system picker or document chooser and decodes the Uri returned in onActivityResult
 * into a Bitmap. readImageFromResult decodes file paths directly, and otherwise reads the content
 * stream twice: first for bounds, then with a sample size for large images. readImageFromResult2
 * takes persistable access to the Uri and lets MediaStore decode it at full size.
 */
package jp.nortetro.assault_cording_package;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * ギャラリーからのクライアント取得用クラスです
 * 
 * 1.ギャラリー表示：pickImage()でAndroid標準のギャラリーが表示されます
 * 
 * 2.結果取得：onActivityResult()でギャラリーから選択したUriが引数のIntent.getData()に格納されています
 * 
 * 3.画像へ変換：readImageFromResult()にIntentとContentResolverを渡します
 * 
 *
 */
public class ST_ImagePicker {

	/** 画像取得時に使用します。 */
	public static final String PICK_TYPE_IMAGE = "image/*";
	
	/**
	 * Androidデフォルトの画像選択画面を表示します。
	 * 
	 * @param parent 
	 * @param requestCode リクエストコード。
	 */
	public static void pickImage(Activity parent,int requestCode){
		Intent i = new Intent(Intent.ACTION_PICK);
		i.setType(PICK_TYPE_IMAGE);
		parent.startActivityForResult(i, requestCode);
	}
	
	/**
	 * ファイルのみ選択
	 * 
	 * @param parent
	 * @param requestCode
	 * @param type	取得したい場合の型をMIME形式で指定する
	 */
	public static void pickFile(Activity parent,int requestCode,String type){
		// OPEN_DOCUMENT with CATEGORY_OPENABLE limits the chooser to items that can be opened as
		// streams, filtered by the given MIME type.
		Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType(type);
		parent.startActivityForResult(i,requestCode);
	}
	
	/**
	 * onActivityResultのIntentをイメージにデコードするユーティリティ関数。
	 * 
	 * @param intent 呼び出し側のonActivityResultで受け取った引数。
	 * @param cr ContentsResolver 必ずgetContentsResolverで取得したものを渡すこと
	 * 
	 * @return 画像データを格納したBitmap
	 */
	public static Bitmap readImageFromResult(Intent intent,ContentResolver cr){
		
		Uri uri = intent.getData();
		
		InputStream is = null;
		
		if(cr == null){
			ST_Log.w("ContentResolver is null");
			return null;
		}
		
		// Paths beginning with file: are decoded straight from disk at full size, with no
		// sampling.
		if(uri.getPath().startsWith("file:")){
			
			String path = uri.getPath();
			File file = new File(path);
			
			if(file.exists()){
				BitmapFactory.Options opt = new BitmapFactory.Options();
				return BitmapFactory.decodeFile(path, opt);
			}else{
				return null;
			}
			
		}
		
		try {
			
			BitmapFactory.Options opt = new BitmapFactory.Options();
			is = cr.openInputStream(intent.getData());
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, new Rect(0, 0, 0, 0), opt);
			is.close();
			int size_x = opt.outWidth;
			int size_y = opt.outHeight;
			float size_xy = size_x * size_y;
			
			// Sampling starts only above 1,638,400 pixels; the divisor is the longer side over 960
			// by integer division, raised to even when odd: 1500x1200 gives 1 then 2, and
			// 4000x3000 gives 4.
			if(1638400f < size_xy){
				opt.inSampleSize = (int) Math.floor(Math.max(size_x, size_y) / 960);
				if ( opt.inSampleSize % 2.0f > 0) {
					opt.inSampleSize++;
				}
				if ( opt.inSampleSize < 1) {
					opt.inSampleSize = 1;
				}
				ST_Log.i(size_x+":"+size_y+":"+opt.inSampleSize);
			}
			
			opt.inJustDecodeBounds = false;
			is = cr.openInputStream(intent.getData());
			Bitmap b = BitmapFactory.decodeStream(is, new Rect(0, 0, 0, 0), opt);
			is.close();
			
			ST_Log.i("Load image size > "+size_x+":"+size_y+":"+size_xy);
			
			return b;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch(NullPointerException e){
			e.printStackTrace();
			return null;
		}finally{
			if(is != null){
				
				try{
					
					is.close();
					
				}catch (IOException e) {
					e.printStackTrace();
				}
				
			}
		}
		
	}

	/**
	 * 新しいAPIを元にした画像読み込み用メソッドです<br>
	 * 
	 * @param intent 呼び出し側のonActivityResultで受け取った引数。
	 * @param cr ContentsResolver 必ずgetContentsResolverで取得したものを渡すこと
	 * 
	 * @return 画像データを格納したBitmap
	 */
	public static Bitmap readImageFromResult2(Intent intent,ContentResolver cr){
		
		Uri uri = intent.getData();
		
		if(cr == null){
			ST_Log.w("ContentResolver is null");
			return null;
		}
		
		// Keeps only the read and write grant bits carried by the result intent, the forms
		// takePersistableUriPermission accepts.
		int takeFlags = intent.getFlags()
				& (Intent.FLAG_GRANT_READ_URI_PERMISSION
						| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		cr.takePersistableUriPermission(uri, takeFlags);
		
		Bitmap b = null;
		
		try {
			
			// Any failure while decoding yields null.
			b = MediaStore.Images.Media.getBitmap(cr, uri);
			
		} catch (Exception e) {
			return null;
		}
		
		return b;
		
	}
	
}
