/*
 * NotificationAd adds no members to NotificationList; it only provides a separate type.
 */
package com.torletro.beautycircle.model;

public class NotificationAd extends NotificationList {
}
