package oracle.upgrade.commons.messaging;

import java.util.Observable;

import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.commons.pojos.UpgradeJob;

public class MessageBroker extends Observable{
  private static MessageBroker  instance = null;

  private MessageBroker(){}


  /**
   * Synchronized lazy singleton shared by every publisher and observer.
   */
  synchronized public static MessageBroker getInstance(){
    if (instance == null){
      instance = new MessageBroker();
    }
    return instance;
  }

  /**
   * Stores the value on the job, refreshes its last-update time, then notifies observers with the
   * job; setChanged is required or notifyObservers does nothing.
   */
  public void saveToCache(ContextValues key, Object value, UpgradeJob ujob){
    // save value on UpgradeJob 
    ujob.saveToCache(key, value);
    // update job lastupdate time & notify.
    ujob.pulse();
    
    setChanged();
    notifyObservers(ujob);
  }

  public void removeToCache(ContextValues key, UpgradeJob ujob){
    // remove value from UpgradeJob 
    ujob.removeFromCache(key);
    // update job lastupdate time & notify.
    ujob.pulse();
    
    setChanged();
    notifyObservers(ujob);
  }
}
