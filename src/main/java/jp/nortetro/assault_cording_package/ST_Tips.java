/*
 * Groups empty static methods that serve as named note holders, and calling any of them does
 * nothing. The only content is comments inside thread and careful, which point to ST_TPE and to
 * positional format specifiers.
 */
package jp.nortetro.assault_cording_package;

// 各トピックの覚え書き用の空メソッド群
public class ST_Tips {
    public static void renderScript(){}

    public static void widget(){}

    public static void activity(){}

    public static void Loader(){}

    public static void fragment(){}
    public static void theme(){}
    public static void pendingIntent(){}
    public static void openGL(){}
    public static void camera(){}

    public static void toast(){}
    //Threadについて
    public static void thread(){
        //ST_TPE　・・・Handler, ThreadPoolExecutor
    }
    public static void life_cycle(){
    }
    public static void careful(){
        /*アプリ内で%d % s%2$s がどうしても混在する場合は、%1$sや%2$dのように対処しましょう！*/
    }
    
}
