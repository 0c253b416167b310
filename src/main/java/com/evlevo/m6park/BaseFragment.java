package com.evlevo.m6park;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import java.util.Observer;

/**
 * 基类Fragment
 * 
 */
public abstract class BaseFragment extends Fragment implements Observer, DialogInterface.OnDismissListener{

}
