package com.pritetix.freebookdiscovery;

import android.util.SparseIntArray;

import androidx.databinding.c_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Data binding mapper; row_item is the only layout and gets id 1.
 */
public class DataBinderMapperImpl extends c_2 {

  private static final SparseIntArray LAYOUT_IDS;

  static {
    SparseIntArray sparseIntArray = new SparseIntArray(1);
    LAYOUT_IDS = sparseIntArray;
    sparseIntArray.put(R.layout.row_item, 1);
  }

  @Override
  public List<c_2> a() {
    ArrayList<c_2> arrayList = new ArrayList<>(1);
    arrayList.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return arrayList;
  }
}
