package com.obvalin;

// Intentionally empty.
public class DataBindingTriggerClass {
}
