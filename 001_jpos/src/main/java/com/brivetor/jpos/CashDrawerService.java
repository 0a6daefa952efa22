package com.brivetor.jpos;

import java.util.Enumeration;

import jpos.CashDrawerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.StatusUpdateEvent;
import jpos.services.CashDrawerService112;
import jpos.services.EventCallbacks;
import jpos.util.JposEntryUtility;

/**
 * Class <code>CashDrawerService</code> is the class for Elo cash drawer service
 */
public class CashDrawerService
	extends DeviceService
	implements CashDrawerService112, Runnable
{
    /**
     * Create a <code>CashDrawerService</code>
     */
    public CashDrawerService()
    {
        // Capability values set here are what the getters report; only capStatus is true, so
        // status events are the one optional feature this service claims.
        capStatus = true;
        capPowerReporting = JposConst.JPOS_PR_NONE;
        capStatusMultiDrawerDetect = false;
        capStatisticsReporting = false;
        capUpdateStatistics = false;
        capCompareFirmwareVersion = false;
        capUpdateFirmware = false;
        powerNotify = JposConst.JPOS_PN_DISABLED;
        powerState = JposConst.JPOS_PS_UNKNOWN;
        // 1012000 is 1.12.000 in the major*1000000 + minor*1000 + build form used by JavaPOS
        // version numbers.
        deviceServiceVersion = 1012000;
        deviceServiceDescription = "Elo JavaPOS Device Service for Cash Drawer. " +
    					"Copyright 2017, Elo Touch Solutions";
        checkHealthText = "This cash drawer is healthy!";
		eventCallbacks = null;
		stopThread = false;
		// The queue is fixed at eventMax entries; run() drops changes that arrive while it is
		// full.
		eventList = new StatusUpdateEvent [eventMax];
		eventNumber = 0;
    }

    /**
     * Get the capStatus information of the cash drawer
     * 
     * @return cash drawer supports status update events
     * @throws JposException 
     */
    public boolean getCapStatus() throws JposException
    {
    	return capStatus;
    }

    /**
     * Get the capPowerReporting information of the cash drawer
     * 
     * @return cash drawer supports power reporting
     * @throws JposException 
     */
    public int getCapPowerReporting() throws JposException
    {
    	return capPowerReporting;
    }

    /**
     * Get the capStatusMultiDrawerDetect information of the cash drawer
     * 
     * @return whether or not this cash drawer supports detection of more than
     *         one drawer
     * @throws JposException 
     */
    public boolean getCapStatusMultiDrawerDetect() throws JposException
    {
    	return capStatusMultiDrawerDetect;
    }

    /**
     * Get the capStatisticsReporting information of the cash drawer
     * 
     * @return cash drawer does retrieval of statistics using standardized
     *         statistics names
     * @throws JposException 
     */
    public boolean getCapStatisticsReporting() throws JposException
    {
    	return capStatisticsReporting;
    }

    /**
     * Get the capUpdateStatistics information of the cash drawer
     * 
     * @return cash drawer can update the statistics
     * @throws JposException 
     */
    public boolean getCapUpdateStatistics() throws JposException
    {
    	return capUpdateStatistics;
    }

    /**
     * Get the capCompareFirmwareVersion information of the cash drawer
     * 
     * @return cash drawer can compare firmware versions
     * @throws JposException 
     */
    public boolean getCapCompareFirmwareVersion() throws JposException
    {
    	return capCompareFirmwareVersion;
    }

    /**
     * Get the capUpdateFirmware information of the cash drawer
     * 
     * @return cash drawer can update firmware of the device
     * @throws JposException 
     */
    public boolean getCapUpdateFirmware() throws JposException
    {
    	return capUpdateFirmware;
    }

    /**
     * Set the DeviceEnabled property of the cash drawer
     * 
     * @param state the DeviceEnabled property
     * @throws JposException 
     */
    public void setDeviceEnabled(boolean state) throws JposException
    {
    	// if the cash drawer handle is null, not open
    	if (cashDrawer == null) {
    		// A null handle means open() has not succeeded, so enabling is refused before any
    		// other check.
    		throw new JposException(
    				JposConst.JPOS_E_NOEXIST, "This cash drawer does not exist!");
    	}
    	// if the same enabled state, just return
    	if (deviceEnabled == state) {
    		return;
    	}
    	// disable
    	if (!state) {
    		if (deviceEnabled) {
    			// Raising stopThread asks run() to leave its loop; run() clears the flag on exit.
    			// Disabling waits for the thread to end, unless run() itself calls it, so that a
    			// prompt enable starts a fresh thread; the flag is cleared here too, in case the
    			// thread ended on an exception.
    			stopThread = true;
    			try {
    				if (eventThread != Thread.currentThread()) {
    					eventThread.join();
    					stopThread = false;
    				}
    			} catch (InterruptedException e) {
    				throw new JposException(
    						JposConst.JPOS_E_FAILURE, "fail to delay!", e);
    			}
    		}
			// Disabling does not require a claim, so release() can call this while the device is
			// still claimed.
			super.setDeviceEnabled(state) ;
    		return;
    	}
    	// enable
    	if (!claimed) {
    		throw new JposException(
    				JposConst.JPOS_E_NOTCLAIMED, "Not claimed!");
    	}
    	// A new event thread is started on every enable; the thread from a previous enable must
    	// already have seen stopThread and exited.
    	if (state) {		// clear the event list and start the event thread
   			for (int loop = 0; loop < eventMax; loop++) {
				eventList[loop] = null;
			}
			eventNumber = 0;
			eventThread = new Thread(this);
			eventThread.start();
    	}
    	// The flag is set only after the thread is running, so it is already polling when
    	// deviceEnabled becomes true.
    	super.setDeviceEnabled(state) ;
	}

    /**
     * Set the freeze events property of the cash drawer
     * 
     * @param state the freeze events property
     * @throws JposException 
     */
	public void setFreezeEvents(boolean state) throws JposException
	{
    	// the cash drawer must be claimed
    	if (!claimed) {
    		throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Not claimed!");
    	}
    	super.setFreezeEvents(state) ;
	}

    /**
     * Get the DrawerOpened property of the cash drawer
     * 
     * @return <b>true</b> if the cash drawer is open, otherwise <b>false</b>
     * @throws JposException if the cash drawer is not available
     */
    public boolean getDrawerOpened() throws JposException
    {
    	// if the cash drawer handle is null, not open
    	if (cashDrawer == null) {
    		throw new JposException(
    				JposConst.JPOS_E_NOEXIST, "This cash drawer does not exist!");
    	}
    	// Every call reads the hardware; there is no cached value.
    	return cashDrawer.getDrawerOpened();
    }

    /**
     * Get the PowerNotify property of the cash drawer
     * 
     * @return power notification mode
     * @throws JposException 
     */
    public int getPowerNotify() throws JposException
    {
    	return powerNotify;
    }

    /**
     * Set the PowerNotify property of the cash drawer
     * 
     * @param state power notification mode
     * @throws JposException 
     */
    public void setPowerNotify(int state) throws JposException
    {
    	// The request is ignored, so powerNotify stays JPOS_PN_DISABLED, which matches
    	// capPowerReporting JPOS_PR_NONE.
    	return ;
    }
    
    /**
     * Get the PowerState property of the cash drawer
     * 
     * @return power state of the device
     * @throws JposException 
     */
    public int getPowerState() throws JposException
    {
    	return powerState;
    }

    /**
     * Claim the cash drawer for accessing and controlling
     * 
     * @param timeout the time out in milliseconds
     * @throws JposException 
     */
    public void claim(int timeout) throws JposException
    {
    	// if the cash drawer handle is null, not open
    	if (cashDrawer == null) {
    		throw new JposException(
    				JposConst.JPOS_E_NOEXIST, "This cash drawer does not exist!");
    	}
    	super.claim(timeout);
    }

    /**
     * Close the cash drawer
     * 
     * @throws JposException if there are errors on closing the cash drawer
     */
    public void close() throws JposException
    {
    	// if the cash drawer handle is null, not open
    	if (cashDrawer == null) {
    		throw new JposException(
    				JposConst.JPOS_E_NOEXIST, "This cash drawer does not exist!");
    	}
    	// release first when claimed
    	if (claimed) {
    		// release() disables the device, which raises stopThread if the event thread was
    		// running.
    		release();
    	}
    	// wait for the event thread to stop
    	while (stopThread) {
    		try {
    			// Polls every 100 ms until run() clears stopThread. If the device was never
    			// enabled, the flag is already false and this loop is skipped.
    			Thread.sleep(100);
    		} catch (InterruptedException e) {
    			throw new JposException(
    					JposConst.JPOS_E_FAILURE, "fail to delay!", e);
    		}
    	}
    	if (cashDrawer != null) {
        	// close the cash drawer
    		cashDrawer.close();
    	}
    	// reset the cash drawer handle
    	cashDrawer = null;
    	// set the state
    	state = JposConst.JPOS_S_CLOSED;
    	// reset the description and name
    	physicalDeviceDescription = "";
    	// Once the handle is null, every other method treats the device as not open and throws
    	// JPOS_E_NOEXIST.
    	physicalDeviceName = "";
    }
    
    /**
     * Check the cash drawer's health
     * 
     * @param level the health check category
     * @throws JposException if the cash drawer does not exist
     */
    public void checkHealth(int level) throws JposException
    {
    	// if the cash drawer handle is null, not open
    	if (cashDrawer == null) {
    		throw new JposException(
    				JposConst.JPOS_E_NOEXIST, "This cash drawer does not exist!");
    	}
    }

    /**
     * Direct input and output the cash drawer
     * 
     * @param command the command ID
     * @param data the command data
     * @param object the command object
     * @throws JposException 
     */
    public void directIO(int command, int [] data, Object object)
    			throws JposException
    {
    	// if the cash drawer handle is null, not open
    	if (cashDrawer == null) {
    		throw new JposException(
    				JposConst.JPOS_E_NOEXIST, "This cash drawer does not exist!");
    	}
    }
    
    /**
     * Open the cash drawer with the JPos XML entry
     *     
     * @param logicalDeviceName the logical device name
     * @param eventCallbacks the JPos event callbacks
     * @throws JposException if the cash drawer is already open or does not exist
     */
    public void open(
    			String logicalDeviceName, EventCallbacks eventCallbacks)
    			throws JposException
    {
    	// if the cash drawer handle is not null, already open!
    	if (cashDrawer != null) {
    		throw new JposException(
    				JposConst.JPOS_E_EXISTS, "Already opened!");
    	}
    	// Only the vendor property "DeviceID" is used; all other entry properties are skipped.
    	Enumeration vendorPropNames = JposEntryUtility.getVendorPropNames(jposEntry);
        while (vendorPropNames.hasMoreElements())
        {
            String name = (String)vendorPropNames.nextElement();
            Object value = jposEntry.getPropertyValue(name);
            // The first DeviceID found decides the outcome, because both paths below leave the
            // loop.
            if (!name.equals("DeviceID")) {
            	continue;
            }
	    	// create a cash drawer instance with the specified DeviceID property
			EloCashDrawerFactory cashDrawerFactory = new EloCashDrawerFactory();
			// The DeviceID value both selects the implementation and is passed to its open() as
			// the name. For the E-Series and USB EXP Module classes it must also equal one of
			// their physicalDeviceName1/2 values.
			cashDrawer = cashDrawerFactory.createCashDrawer((String)value);
			// unknown DeviceID
			if (cashDrawer == null) {
				// A DeviceID not in the factory table leaves the handle null, which is reported as
				// JPOS_E_NOEXIST below.
				break;
			}
	    	// open the cash drawer majorly; a drawer that fails to open is closed and dropped
	    	try {
	    		cashDrawer.open((String)value, eventCallbacks);
	    	} catch (JposException e) {
	    		cashDrawer.close();
	    		cashDrawer = null;
	    		throw e;
	    	}
	    	// save the event callbacks
	    	this.eventCallbacks = eventCallbacks;
	    	// set the state
	    	state = JposConst.JPOS_S_IDLE;
	    	// set the description and name
	    	physicalDeviceDescription = cashDrawer.getPhysicalDeviceDescription();
	    	physicalDeviceName = cashDrawer.getPhysicalDeviceName();
	    	break;
        }
    	// if the cash drawer sevice handle is null, not open
    	if (cashDrawer == null) {
    		throw new JposException(
    				JposConst.JPOS_E_NOEXIST, "This cash drawer does not exist!");
    	}
    }

    /**
     * Release the cash drawer
     * 
     * @throws JposException if the cash drawer haven't been claimed or not open
     */
    public void release() throws JposException
    {
    	// if the cash drawer handle is null, not open
    	if (cashDrawer == null) {
    		throw new JposException(
    				JposConst.JPOS_E_NOEXIST, "open: This cash drawer does not exist!");
    	}
    	// disable the cash drawer first when enabled
    	setDeviceEnabled(false);
    	// The event thread is asked to stop before the claim is given up.
    	super.release();
    }
    
    /**
     * Open the cash drwer majorly
     * 
     * @throws JposException if not claimed or not enabled
     */
    public void openDrawer() throws JposException
    {
    	// Opening the drawer needs both a claim and an enabled device, in that order of checking.
    	if (!claimed) {
    		throw new JposException(
    				JposConst.JPOS_E_NOTCLAIMED, "Not claimed!");
    	}
    	if (!deviceEnabled) {
    		throw new JposException(
    				JposConst.JPOS_E_DISABLED, "Not enabled!");
    	}
    	cashDrawer.openDrawer();
    }
    
    /**
     * Wait for the cash drawer to close
     * 
     * @param beepTimeout the time out in milliseconds before beeping starts
     * @param beepFrequency the beep frequency in hertz
     * @param beepDuration the beep duration in milliseconds
     * @param beepDelay the delay between beeps in milliseconds
     * @throws JposException 
     */
    public void waitForDrawerClose(int beepTimeout, int beepFrequency, int beepDuration,
    										int beepDelay) throws JposException
    {
    	if (!claimed) {
    		throw new JposException(
    				JposConst.JPOS_E_NOTCLAIMED, "Not claimed!");
    	}
    	if (!deviceEnabled) {
    		throw new JposException(
    				JposConst.JPOS_E_DISABLED, "Not enabled!");
    	}
    	// Blocks the caller until the drawer reads closed; the implementations below do not return
    	// while it stays open.
    	cashDrawer.waitForDrawerClose(beepTimeout, beepFrequency, beepDuration, beepDelay);
    }
    
    /**
     * Reset the statistics of the cash drawer
     * 
     * @param statisticsBuffer reset the buffer of statistics
     * @throws JposException 
     */
    public void resetStatistics(String statisticsBuffer) throws JposException
    {
    	// The statistics and firmware operations do nothing, as their capabilities are all
    	// reported false.
    	return;
    }

    /**
     * Retrive the statistics of the device
     * 
     * @param statisticsBuffer the buffer of statistics
     * @throws JposException 
     */
    public void retrieveStatistics(String [] statisticsBuffer) throws JposException
    {
    	return;
    }

    /**
     * Update the statistics of the device
     * 
     * @param statisticsBuffer the buffer of statistics
     * @throws JposException 
     */
    public void updateStatistics(String statisticsBuffer) throws JposException
    {
    	return;
    }

    /**
     * Compare two firmware versions of the device
     * 
     * @param firmwareFileName firmware file name
     * @param result compare result of two firmware
     * @throws JposException 
     */
    public void compareFirmwareVersion(String firmwareFileName, int[] result)
    				throws JposException
    {
    	return;
    }

    /**
     * Update firmware of the device
     * 
     * @param firmwareFileName firmware file name
     * @throws JposException 
     */
    public void updateFirmware(String firmwareFileName) throws JposException
    {
    	return;
    }

    /**
     * The thread to handle the cash drawer change event
     * 
     */
    public void run() 
    {
    	boolean wasOpen = false;
    	boolean cashDrawerOpen = false;

    	try {
    		// The first read only sets a baseline, so no event fires for the state found at
    		// startup.
    		cashDrawerOpen = getDrawerOpened();
    	} catch (JposException e) {
    	}
		while (true) {
			// stopThread is read without synchronization; the sleep below bounds how long a stop
			// request waits to be seen.
			if (stopThread) {
				break;
			}
			wasOpen = cashDrawerOpen;
	    	try {
				// If the read fails, the previous value is kept, so a failed read never produces
				// an event.
				cashDrawerOpen = getDrawerOpened();
			} catch (JposException e) {
			}
	    	// Events are raised only on an edge, open-to-closed or closed-to-open, not on each
	    	// poll.
	    	if (cashDrawerOpen != wasOpen) {
	    	    if (cashDrawerOpen) {
	    	    	sue = new StatusUpdateEvent(this, CashDrawerConst.CASH_SUE_DRAWEROPEN);
	    	    }
	    	    else {
	    	    	sue = new StatusUpdateEvent(this, CashDrawerConst.CASH_SUE_DRAWERCLOSED);
	    	    }
				// Once 32 events are pending, later changes are dropped until the queue is
				// delivered.
				if (eventNumber < eventMax) {
					eventList[eventNumber] = sue;
					eventNumber++;
				}
	    	}
			// While events are frozen, changes accumulate; unfreezing delivers them all, oldest
			// first, on the next pass.
			if (!freezeEvents) {
				if (eventNumber > 0) {
		    		for (int loop = 0; loop < eventNumber; loop++) {
						eventCallbacks.fireStatusUpdateEvent(eventList[loop]);
						eventList[loop] = null;
					}
					eventNumber = 0;
				}
			}
		    try {
		    	// The state is sampled about every 200 ms, so a drawer opened and closed again
		    	// within one interval may produce no event.
		    	Thread.sleep(200);
		    } catch (InterruptedException e) {
		    }
		}
		// reset the stop thread flag
    	stopThread = false;
    }

    // values for the different properties
    protected boolean capStatus = false;
    protected int capPowerReporting = JposConst.JPOS_PR_NONE;
    protected boolean capStatusMultiDrawerDetect = false;
    protected boolean capStatisticsReporting = false;
    protected boolean capUpdateStatistics = false;
    protected boolean capCompareFirmwareVersion = false;
    protected boolean capUpdateFirmware = false;
    protected int powerNotify = JposConst.JPOS_PN_DISABLED;
    /**
     * The constructor overwrites this with JPOS_PS_UNKNOWN.
     */
    protected int powerState = 0;
    // stop thread flag
    protected volatile boolean stopThread = false;
    // event list
    protected StatusUpdateEvent [] eventList;
    protected int eventNumber = 0;
    static final int eventMax = 32;
    // cash drawer event thread
    protected Thread eventThread = null;
    /**
     * Null means not open; open() sets it and close() clears it.
     */
    private EloCashDrawer cashDrawer = null;

}
