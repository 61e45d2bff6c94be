/*
 * Empty marker event that FactoryTestActivity posts when it blocks back navigation.
 */
package com.dratalia.inspections.ui.entity;

public class TipEvent {
}
