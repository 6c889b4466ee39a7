/*
 * Starts an image pick and turns its result into a file path, a stream or a size-limited Bitmap.
 * resultFromGallery looks the returned content Uri up in MediaStore, and resultFromData opens that
 * Uri directly. readImage decodes the file at a path with a power-of-two sample size chosen
 * against LOADABLE_MAX_IMG_SIZE, then shrinks any result above 4,000,000 bytes once more. The
 * static size limit is shared by all later readImage calls.
 */
package jp.nortetro.assault_cording_package;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * ST_GalleryManager class
 * 
 * This is a important class.
 * if use gallery and use image directory path
 * first of all to call #showGallery
 * second call #resultFromGallery
 *
 *
 */
public class ST_GalleryManager {

	private static final String[] CAMERA_PROJ = {
		MediaStore.Images.Media.DATA
	};
	
	private static final String[] VIDEO_PROJ = {
		MediaStore.Video.Media.DATA
	};
	
	/**
	 * Pixel limit for readImage's subsampling; the default allows 1,228,800 pixels.
	 */
	private static int LOADABLE_MAX_IMG_SIZE = 1280*960;
	
	
	/**
	 * 画像のロード可能上限サイズをピクセル数で指定します
	 * (この指定は1画素最大32Bitを計算式に含みます)
	 * 
	 * @param size
	 */
	public static void setLoadableMaxSize(int size){
		
		LOADABLE_MAX_IMG_SIZE = size;
		
	}
	
	public static void showGallery(Activity parent,int requestCode){
		
		System.gc();
		
		Intent i = new Intent(Intent.ACTION_PICK);
		i.setType("image/*");
		
		parent.startActivityForResult(i, requestCode);
		
	}
	
	/**
	 * ギャラリー起動後において、戻り値に対してファイルパスを返します
	 * 
	 * @param data onActivityResultに渡された引数dataをそのまま渡します
	 * @return 非対応のデータを渡された場合、nullを返す
	 */
	public static String resultFromGallery(Intent data){
		
		ContentResolver cr = ST_ResManager.context.getContentResolver();
		Cursor c;
		
		// Tries the image DATA column first, then the video one; the first row's value is
		// returned, and the finally block closes the cursor even on that return.
		c = cr.query(data.getData(), CAMERA_PROJ, null, null, null);
				
		if(c != null){
			try {
				if(c.moveToFirst())
					return c.getString(0);
			} finally {
				c.close();
			}
		}
		
		c = cr.query(data.getData(), VIDEO_PROJ, null, null, null);
		
		if(c != null){
			try {
				if(c.moveToFirst())
					return c.getString(0);
			} finally {
				c.close();
			}
		}
		
		return null;
	}
	
	/**
	 * ギャラリー起動後において、戻り値に対してInputStreamを返します
	 * 
	 * @param data
	 * @return
	 */
	public static InputStream resultFromData(Intent data){
		
		try {
			if(data.getData() != null)
				return ST_ResManager.context.getContentResolver().openInputStream(data.getData());
			else
				return null;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		
	}
	
	/**
	 * ギャラリーから選択したイメージを読み込みます
	 * ただし、設定したサイズ以下の画像ロードが可能です
	 * 
	 * @param imgPath
	 * @return
	 */
	public static Bitmap readImage(String imgPath,Bitmap oldBitmap,boolean releaseGC){
		
		
		if(imgPath == null)
			return null;
		
		ST_Log.i("Trim img path >> "+imgPath);
		
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inScaled = false;
		// This pass only reads width and height into option, without allocating pixels.
		option.inJustDecodeBounds = true;
		
		BitmapFactory.decodeFile(imgPath, option);
		
		float pixelCount = option.outWidth * option.outHeight;
		float sampleSize = 1;

		ST_Log.i("Source Img Size >> "+option.outWidth+":"+option.outHeight);
		
		// Each doubling of sampleSize halves both sides, so the decoded pixel count is a quarter;
		// e.g. 4000x3000 gives 12e6, then 3e6 (2), 7.5e5 (4), so sampleSize ends at 4.
		while(pixelCount> LOADABLE_MAX_IMG_SIZE){
			
			sampleSize *= 2;
			pixelCount /= 4;
			
		}
		
		// BitmapFactory divides both sides by this value.
		option.inSampleSize = (int)sampleSize;
		option.inJustDecodeBounds = false;
		
		// 古いビットマップがある場合(可能ならば)OOMタイミングでnullを返すのを軽減させる
		if(releaseGC && oldBitmap != null && !oldBitmap.isRecycled()){
			oldBitmap.recycle();
			System.gc();
		}
		
		Bitmap result = BitmapFactory.decodeFile(imgPath,option);
		
		/*
		 * 4000000バイトを超える画像サイズに対し、小さく再作成を行う
		 */
		
		if(result != null){
			
			int byteSize = result.getByteCount();
			
			if(byteSize > 4000000){
				int bmpWidth = result.getWidth();
				int bmpHeight = result.getHeight();
				ST_Log.i("Overflow of Byte Size:"+byteSize);
				
				// Removes a share of each side that grows with byteSize: a 2000x1000 ARGB_8888
				// bitmap of 8,000,000 bytes gets scale 0.875 and is redrawn at 1750x875.
				float scale = 1f-1000000f / byteSize;
				
				Bitmap scaled = Bitmap.createBitmap((int)(bmpWidth*scale), (int)(bmpHeight*scale), Bitmap.Config.ARGB_8888);
				
				Canvas canvas = new Canvas(scaled);
				// sampleSize is reused as the draw scale that maps the old bitmap onto the smaller
				// canvas; in the example above it is 0.875.
				sampleSize = Math.max((float)scaled.getWidth() / (float)bmpWidth, (float)scaled.getHeight() / (float)bmpHeight);
				Matrix matrix = new Matrix();
				matrix.setScale(sampleSize, sampleSize);
				canvas.drawBitmap(result, matrix, null);
				result.recycle();
				System.gc();
				result = scaled;
			}
			
			ST_Log.i("Img Size >> "+result.getWidth()+":"+result.getHeight()+":"+sampleSize);
			
		}
		
		return result;
	}
	
}
