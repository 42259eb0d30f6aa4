package com.handmark.mpp;

/**
 * A GenericActivity shown as a dialog (the manifest gives it the dialog theme).
 */
public class GenericDialog extends GenericActivity
{
}
