/*
 * Integer state codes that FactoryTestActivity compares the auto-detect fragment's state against.
 */
package com.dratalia.inspections.ui.factory_test;

interface AutoDetectState {

    int STATE_READY = 0;

    int STATE_ING = 1;

    int STATE_ING_ERR = 2;

    int STATE_END = 3;

    int STATE_END_ERR = 4;

}
