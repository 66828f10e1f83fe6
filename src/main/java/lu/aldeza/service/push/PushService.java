/*
 * Sets up push notifications and adds, prints or removes local notifications, which are identified
 * by an integer uid.
 */
package lu.aldeza.service.push;

import java.util.Date;

/**
 * Push notifications and the locally scheduled notifications.
 */
public interface PushService {

    void configurePushNotifications();

    String addLocalNotification(Date date);

    String addLocalNotification(Date date, int uid);

    void printLocalNotification(Integer uid);

    String removeLocalNotification(Integer uid);

    boolean isPushEnabled();
}
