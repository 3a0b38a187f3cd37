package ru.melsatix.android.model.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

//
//  коллекции
//
public final class CollectionUtils {

    //
    //  создает изменяемый список из входного массива
    //  (в отличие от Arrays.asList, список можно дополнять);
    //  если первый элемент null, возвращается пустой список
    //
    @SafeVarargs
    public static <E> List<E> mutableListOf(E... items) {
        ArrayList<E> list = new ArrayList<>();
        if(items.length > 0 && items[0] != null){
            Collections.addAll(list, items);
        }
        return list;
    }



    /** Преобразует Map вида { K -> V } в Map вида { K -> List<V> }
     *
     * @param map Map преобразуемый в map со списком значений
     * @param <K> Тип ключа итоговой map
     * @param <V> Тип вложенного значения в списке итоговой map
     *
     * @return Новую map, с сохранением порядка следования ключей преобразуемой map, но со списками значений,
     *          либо null, если на входе null
     */
    public static <K, V> Map<K,List<V>> mapToMapList(Map<K, V> map) {
        if (map == null) return null;

        Map<K,List<V>> result = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : map.entrySet()) {
            result.put(entry.getKey(), mutableListOf(entry.getValue()));
        }
        return result;
    }

    /** Инвертирует Map вида {k1: v1, k2: v1, k3: v2} в {v1: k2, v2: k3}.
     * Последние значения перезаписывают первые, с сохранением позиции первого вхождения
     *
     * @param map Исходная Map
     * */
    public static <K,V> Map<K,V> invertMap(Map<V,K> map) {
        if (map == null) return null;

        Map<K,V> result = new LinkedHashMap<>();
        for (Map.Entry<V, K> entry : map.entrySet()) {
            result.put(entry.getValue(), entry.getKey());
        }
        return result;
    }

}
