package jp.nortetro.assault_cording_package;

/**
 * Implementations receive the seek position as a rate.
 */
public interface ST_SeekbarListener{
    /**
     * シークバーの移動値が変化した際に呼ばれます
     * @param rate 移動率
     */
    void onValueChanged(float rate);
}
