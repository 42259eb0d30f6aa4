package com.handmark.mpp;

/**
 * A GenericActivity of which the task holds one at a time (launchMode singleTask).
 */
public class SingleTaskActivity extends GenericActivity
{
}
