/*
 * Integer codes for sticker animation styles; ICTemplate's constructor defaults its video style to
 * the cut-in code.
 */
package com.torletro.mumph2;

// property list values
public class ICStickerAnimationObject  {
  final static int kICStickerAnimStyleNone = 0;
  final static int kICStickerAnimStyleJitter = 1;
  final static int kICStickerAnimStyleSpringIn = 2;
  final static int kICStickerAnimStyleSlideIn = 3;
  final static int kICStickerAnimStyleCutIn = 4;
 
}
