/*
 * Concrete post screen that uses BasePostActivity unchanged.
 */
package com.torletro.beautycircle.controller.activity;

public class PostActivity extends BasePostActivity {
}
