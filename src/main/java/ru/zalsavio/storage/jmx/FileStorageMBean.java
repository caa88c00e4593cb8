package ru.zalsavio.storage.jmx;

/**
 * The MBean suffix follows the JMX standard-MBean naming rule: the implementing class must be
 * named FileStorage.
 */
public interface FileStorageMBean {

    /**
     * Возвращает максимальный порог количества активных соединений
     * @return Количество соединений
     */
    int getMaxPoolSize();

    /**
     * Устанавливает максимальный порог количества активных соединений
     * @param maxPoolSize Количество соединений
     */
    void setMaxPoolSize(int maxPoolSize);

    /**
     * Возвращает количество активных соединений, которые находятся в обработке
     * @return Количество соединений
     */
    int getNumActive();

    /**
     * Возвращает максимальное количество неактивных соединений
     * @return Количество соединений
     */
    int getNumIdle();
}
