package com.zalverel.object;

import java.io.Serializable;

/**
 * A comment of a post; Post only holds a list of them.
 */
public class Comment implements Serializable {
}
