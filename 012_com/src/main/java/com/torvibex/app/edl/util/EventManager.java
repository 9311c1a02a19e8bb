package com.torvibex.app.edl.util;

import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * Process-wide static event bus. Every listener receives every event and filters on source and
 * type itself.
 */
public final class EventManager
{

  // ------------------------------------------------------------------------
  // INTERFACES
  // ------------------------------------------------------------------------

  /**
   * Listener of an event managed by the EventManager
   */
  public interface Listener
  {
    /**
     * Honours an event fired from the EventManager.
     * 
     * @param eventSource
     *          The source of the event (e.g. the module name)
     * @param eventType
     *          The type of the event
     * @param eventData
     *          Data related to the event
     */
    public abstract void processEvent(String eventSource, int eventType, Object[] eventData)
      throws Exception;
  }

  // ------------------------------------------------------------------------
  // ATTRIBUTES
  // ------------------------------------------------------------------------

  /**
   * List of listeners that receive events
   */
  private static ArrayList<Listener> listeners;

  // ------------------------------------------------------------------------
  // METHODES
  // ------------------------------------------------------------------------

  /**
   * Adds a listener that needs to be informed in case of an event
   * 
   * @param newListener
   */
  public static void addListener(Listener newListener)
  {
    // Null listeners are ignored. The same listener added twice is called twice per event.
    if (newListener == null)
    {
      return;
    }
    synchronized (EventManager.listeners)
    {
      EventManager.listeners.add(newListener);
    }
  }

  /**
   * Removes a listener that needed to be informed in case of an event
   * 
   * @param oldListener
   */
  public static void removeListener(Listener oldListener)
  {
    if (oldListener == null)
    {
      return;
    }
    synchronized (EventManager.listeners)
    {
      // Removes only one occurrence of a listener that was added more than once.
      EventManager.listeners.remove(oldListener);
    }
  }

    public static void clearListeners()
    {
        synchronized (EventManager.listeners)
        {
            listeners.clear();
        }
    }

    /**
   * Fires an event that needs to be informed
   * 
   * @param moduleName
   *          The name of the module that has fired the event.
   * @param eventType
   *          The type of event
   * @param eventData
   *          Data related to the event
   */
  public static void fireEvent(String moduleName, int eventType, Object[] eventData)
  {
    if (moduleName == null)
    {
      throw new RuntimeException("EventManager : Event module-name cannot be null when firing an event");
    }
    Listener[] fireListeners;
    // Listeners are copied under the lock and called outside it. A listener may therefore add or
    // remove listeners while handling an event; such changes apply from the next event.
    synchronized (EventManager.listeners)
    {
      fireListeners = EventManager.listeners.toArray(new Listener[EventManager.listeners.size()]);
    }

    for (int i = 0; i < fireListeners.length; i++)
    {
      // A listener that throws is logged, and the remaining listeners still receive the event.
      try
      {
        fireListeners[i].processEvent(moduleName, eventType, eventData);
      }
      catch (Exception x)
      {
        Message.printError("EventManager", x, "Error while firing event from module '" + moduleName + "' type " +
          eventType);
      }
    }
  }

  // ------------------------------------------------------------------------
  // CONSTRUCTOR
  // ------------------------------------------------------------------------

  /**
   * Prevents this class from begin instantiated
   */
  private EventManager()
  {
  }

  static {
      // Created once at class load. Every method locks on this same instance, so it must not be
      // replaced.
      listeners = new ArrayList<>();
  }
}

// ------------------------------------------------------------------------
// END OF FILE
// ------------------------------------------------------------------------
