package kd.taxc.tsate.business.config;

/**
 * Reads a single parameter value from the tsate parameter settings by key.
 */
public interface ITsateParamSettingConfig {

    /**
     * 获取参数配置信息
     * @param key 信息key
     * @return value值
     */
    String getPramSettingValue(String key);
}
