package com.brivetor.jpos;

import java.awt.Toolkit;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.EventCallbacks;

/**
 * Class <code>EloCashDrawerISeriesWin</code> is for the Elo cash drawer
 * through access the driver
 */
class EloCashDrawerISeriesWin
    implements EloCashDrawer
{

	/**
	 * Create a <code>EloCashDrawerISeriesWin</code>
	 */
    public EloCashDrawerISeriesWin()
    {
    }

    /**
     * Get the physical device description
     * 
     * @return physical device description
     * @throws JposException 
     */
    public String getPhysicalDeviceDescription() throws JposException
    {
    	return physicalDeviceDescription;
    }
    
    /**
     * Get the physical device name
     * @return physical device name
     * @throws JposException 
     */
    public String getPhysicalDeviceName() throws JposException
    {
    	return physicalDeviceName;
    }

    /**
     * Get the cash drawer opened or closed state
     * 
     * @return <b>true</b> if the cash dayer open,
     * 		   otherwise return <b>false</b> to indicate closed
     * @throws JposException if the service is not present
     */
    public boolean getDrawerOpened() throws JposException
    {
    	/* check Elo USB EXP Module service */
    	if (deviceHandle == null) {
    		throw new JposException(
    				JposConst.JPOS_E_NOSERVICE, "The Service is not available!");
    	}
    		// get the value of the designated GPIO
    	short ioMask = 0x01;
    	// Both drawer selections read the same port, so the result does not depend on
    	// selectedGpio.
    	short ioVal = deviceHandle.readPortWORD();
    	// Only bit 0 of the port word is tested.
    	if ((ioVal & ioMask) == 0) {
    		return false;
    	}
    	return true;
    } 

    /**
     * Close the cash drawer service
     * 
     * @throws JposException if the service is not present
     */
    public void close() throws JposException
    {
    	if (deviceHandle != null) {
       		deviceHandle.uninit();
    	}
    	deviceHandle = null;
    }

    /**
     * Open the cash drawer service
     * 
     * @param logicalDeviceName logical name of the cash drawer
     * @param eventCallbacks the event callbacks of the cash drawer
     * @throws JposException if the service is not present
     */
    public void open(String logicalDeviceName, EventCallbacks eventCallbacks)
    											throws JposException
    {
    		// create Elo USB EXP Module service
    	if (logicalDeviceName.equals(physicalDeviceName1))
    	{
    		// The name must match exactly; the factory maps both USB EXP Module IDs to this class,
    		// so the name alone picks the GPIO.
    		selectedGpio = CD1_GPIO;
    	}
    	else if (logicalDeviceName.equals(physicalDeviceName2))
    	{
    		selectedGpio = CD2_GPIO;
    	}
    	else
    	{
    		throw new JposException(
    				JposConst.JPOS_E_ILLEGAL, logicalDeviceName);
    	}
    	// An already created handle is reused and not initialized again.
    	if (deviceHandle == null)
    	{
    		deviceHandle = new JCP210XX();
    		if (!deviceHandle.init()) 
    		{
    			// dropped, so that the next open tries init again
    			deviceHandle = null;
    			throw new JposException(
    					JposConst.JPOS_E_NOSERVICE, "The Service is not available!");
    		}
    	}
    }
    
    /**
     * Open the cash drawer majorly
     * 
     * @throws JposException if the service is not present
     */
    public void openDrawer() throws JposException
    {
    	short outVal = 0;
    	short ioMask = 0;

    	/* check Elo USB EXP Module service */
    	if (deviceHandle == null)
    	{
    		throw new JposException(
    				JposConst.JPOS_E_NOSERVICE, "The Service is not available!");
    	}
    	// No pulse is sent while the port already reads open.
    	if (getDrawerOpened()) {
    		return ;
    	}
    	// If open() has not selected a GPIO, selectedGpio is 0, no case matches, and nothing is
    	// written.
    	switch (selectedGpio) {
    	case CD1_GPIO:
    	{
    		// CP210x_GPIO_1 is 1<<1 = 0x0002; it serves both as the mask limiting the write to
    		// that pin and as the value that drives it high.
    		ioMask = CP210x_GPIO_1;
    		outVal = 0;
    		// The pin is driven low for 300 ms and then high, so it is left high after the pulse.
    		deviceHandle.writePortWORD(ioMask, outVal);
           	try {
           		Thread.sleep(300);
	        } catch (Exception e) {
				throw new JposException(
						JposConst.JPOS_E_FAILURE, "fail to delay!", e);
	        }
    		outVal = CP210x_GPIO_1;
    		deviceHandle.writePortWORD(ioMask, outVal);
    	}
    	break;

    	case CD2_GPIO:
    	{
    		// The same pulse on CP210x_GPIO_2, 1<<2 = 0x0004.
    		ioMask = CP210x_GPIO_2;
    		outVal = 0;
    		deviceHandle.writePortWORD(ioMask, outVal);
           	try {
           		Thread.sleep(300);
	        } catch (Exception e) {
				throw new JposException(
						JposConst.JPOS_E_FAILURE, "fail to delay!", e);
	        }
    		outVal = CP210x_GPIO_2;
    		deviceHandle.writePortWORD(ioMask, outVal);
    	}
    	break;
    	}
    }

    /**
     * Wait for the cash drawer to close
     * 
     * @param beepTimeout the time out in milliseconds before beeping starts
     * @param beepFrequency the beep frequency in hertz
     * @param beepDuration the beep duration in milliseconds
     * @param beepDelay the delay between beeps in milliseconds
     * @throws JposException if the service is not present
     */
	public void waitForDrawerClose(int beepTimeout, int beepFrequency, int beepDuration,
										int beepDelay) throws JposException
	{
    	/* check Elo USB EXP Module service */
    	if (deviceHandle == null)
    	{
    		throw new JposException(
    				JposConst.JPOS_E_NOSERVICE, "The Service is not available!");
    	}
		// The first phase polls every 100 ms until the elapsed sum reaches beepTimeout; a
		// beepTimeout of 0 starts beeping on the first pass.
		int delayRate = 100;
		int timeSum = 0;
		// Returns at once if the drawer already reads closed, and never returns while it stays
		// open.
		while (getDrawerOpened()) {
			// sleep for 100ms
			if (timeSum < beepTimeout) {
				try {
					Thread.sleep(delayRate);
					timeSum += delayRate;
				} catch (Exception e) {
					throw new JposException(
							JposConst.JPOS_E_FAILURE, "fail to delay!", e);
				}
			}
			else {
				// beep the drawer until close
				Toolkit.getDefaultToolkit().beep();
				try {
					// After the timeout, it beeps once per beepDelay milliseconds until the drawer
					// closes.
					Thread.sleep(beepDelay);
				} catch (Exception e) {
					throw new JposException(
							JposConst.JPOS_E_FAILURE, "fail to delay!", e);
				}
			}
		}
	}

    // selected GPIO
    private int selectedGpio = NO_I_SERIES;
    // JCP210XX handle
    private JCP210XX deviceHandle = null;
    // physical device description
    private static final String physicalDeviceDescription =
    					"Elo USB EXP Module Cash Drawer(JavaPOS)";
    // physical device name
    public static final String physicalDeviceName = "Elo USB EXP Module";
    /**
     * These must equal the USB EXP Module entries in the factory's cashDrawerTable.
     */
    public static final String physicalDeviceName1 = "EloUsbExpModule1";
    public static final String physicalDeviceName2 = "EloUsbExpModule2";

    /**
     * Each constant is a single bit, 1<<n for GPIO n; the highest, 1<<14 = 0x4000, still fits in a
     * positive short.
     */
    private static final short CP210x_GPIO_0 = ((short) (1<<0));
    private static final short CP210x_GPIO_1 = ((short) (1<<1));
    private static final short CP210x_GPIO_2 = ((short) (1<<2));
    private static final short CP210x_GPIO_3 = ((short) (1<<3));
    private static final short CP210x_GPIO_4 = ((short) (1<<4));
    private static final short CP210x_GPIO_5 = ((short) (1<<5));
    private static final short CP210x_GPIO_6 = ((short) (1<<6));
    private static final short CP210x_GPIO_7 = ((short) (1<<7));
    private static final short CP210x_GPIO_8 = ((short) (1<<8));
    private static final short CP210x_GPIO_9 = ((short) (1<<9));
    private static final short CP210x_GPIO_10 = ((short) (1<<10));
    private static final short CP210x_GPIO_11 = ((short) (1<<11));
    private static final short CP210x_GPIO_12 = ((short) (1<<12));
    private static final short CP210x_GPIO_13 = ((short) (1<<13));
    private static final short CP210x_GPIO_14 = ((short) (1<<14));
    // ISeries has no GPIO
    private static final int NO_I_SERIES = 0;
    // ISeries has two GPIO
    private static final int I_SERIES_TWO_GPIO = 1;
    // ISeries first GPIO
    private static final int CD1_GPIO = 2;
    // ISeries second GPIO
    private static final int CD2_GPIO = 3;
}
