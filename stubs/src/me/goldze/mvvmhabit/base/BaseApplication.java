package me.goldze.mvvmhabit.base;

import android.app.Application;

/**
 * Stand-in for MVVMHabit's BaseApplication, which no registry serves: the plain Application that
 * WebApplication extends.
 */
public class BaseApplication extends Application {
}
