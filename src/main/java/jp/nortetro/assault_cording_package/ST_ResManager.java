/*
 * Holds a Context and Resources in public static fields that any code may read or overwrite.
 */
package jp.nortetro.assault_cording_package;

import android.content.Context;
import android.content.res.Resources;

/**
 * Description: ライブラリ全体で使うコンテキストとリソースの保管場所(ST_ACP_Managerが設定します)
 */
public class ST_ResManager {
	public static Context context;
	public static Resources res;
}
