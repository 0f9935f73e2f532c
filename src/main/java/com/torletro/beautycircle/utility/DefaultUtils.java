package com.torletro.beautycircle.utility;

/**
 * [BC project] Implement BC's ad utilities.
 */
public class DefaultUtils extends AdBase {
}
