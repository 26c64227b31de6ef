package com.zalverel.object;

import java.io.Serializable;

/**
 * A category of a post; Post only holds a list of them.
 */
public class Category implements Serializable {
}
