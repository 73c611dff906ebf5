/*
 * Builds and posts system notifications from a NotificationEntity, and cancels them one at a time
 * by id or all at once. showNotification copies the icon, ticker, defaults, flags and sound from
 * the entity and stamps the current time. It wraps the entity's intent in a PendingIntent keyed by
 * the entity id. That same id goes to notify, so posting an entity whose id is already showing
 * replaces that notification, and cancelNotification must be given the same id.
 */
package raltetec.framework.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationUtil {
	
	public static void showNotification(Context fromContext,NotificationEntity entity) {
		Notification notification = new Notification();
		notification.icon=entity.getIconId();
		notification.tickerText=entity.getTickerText();
		notification.when=System.currentTimeMillis();
		notification.defaults=entity.getDefaults();
		notification.flags=entity.getFlags();
		notification.sound=entity.getSource();
		// 设置通知事件通知activity
		PendingIntent contentIntent = PendingIntent.getActivity(fromContext, entity.getId(), entity.getIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
		// Tapping the notification launches contentIntent. FLAG_UPDATE_CURRENT with the entity id
		// as request code means a later entity with the same id updates the existing
		// PendingIntent's extras rather than adding another.
		notification.setLatestEventInfo(fromContext, entity.getTitleText(), entity.getContentText(), contentIntent);
		NotificationManager nm = (NotificationManager) fromContext.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(entity.getId(), notification);
	}
	
	public static void cancelAllNotification(Context context){
    	NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	nm.cancelAll();
    }
    
    public static void cancelNotification(Context context ,int id){
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }
	
	
}
