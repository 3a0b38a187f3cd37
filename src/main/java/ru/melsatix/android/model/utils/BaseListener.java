package ru.melsatix.android.model.utils;

//
//  базовый колбэк
//
public interface BaseListener {
    //
    //  универсальный исполнитель
    //
    void execute(Object statuses);
}
