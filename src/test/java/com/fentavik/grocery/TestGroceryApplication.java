package com.fentavik.grocery;

import com.fentavik.grocery.db.DatabaseHelper;

/** The program's Application as the project's own tests run it (robolectric.properties): in tests. */
public class TestGroceryApplication extends GroceryApplication implements DatabaseHelper.TestsApplication
{
}
