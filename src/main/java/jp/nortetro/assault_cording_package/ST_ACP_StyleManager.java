package jp.nortetro.assault_cording_package;

/**
 * Description: スタイルクラス
 */
public class ST_ACP_StyleManager {
}
