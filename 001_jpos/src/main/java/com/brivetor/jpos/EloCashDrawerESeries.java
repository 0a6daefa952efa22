package com.brivetor.jpos;

import java.awt.Toolkit;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.EventCallbacks;

/**
 * Class <code>EloCashDrawerESeries</code> is for the Elo cash drawer through
 * access of memory-mapped registers
 */
class EloCashDrawerESeries
    implements EloCashDrawer
{

	/**
	 * Create a <code>EloCashDrawerESeries</code>
	 */
    public EloCashDrawerESeries()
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
    	/* check E-Series service */
    	if (eloJPosIO == null) {
    		throw new JposException(
    				JposConst.JPOS_E_NOSERVICE, "The Service is not available!");
    	}
    		// get the value of the designated register in hardware
    	// Both drawer selections read this same status register, so the result does not depend on
    	// m_SelectMMIO.
    	long regVal = eloJPosIO.read_register_long(mmioAddressStatus);
    		// bit 0 = 1: open
    		// bit 0 = 0: closed
    	long testMask = 0x01;
    	// Only bit 0 is tested; all other bits of the register are ignored.
    	if ((regVal & testMask) == testMask) {
    		return true;
    	}
    	return false;
    } 

    /**
     * Close the cash drawer service
     * 
     * @throws JposException if the service is not present
     */
    public void close() throws JposException
    {
    	if (eloJPosIO != null) {
       		// Safe to call twice: the second call finds the handle null and only clears it.
       		eloJPosIO.uninit();
    	}
    	eloJPosIO = null;
    }

    /**
     * Open the cash drawer service
     * 
     * @throws JposException if the service is not present
     */
    public void open(String logicalDeviceName, EventCallbacks eventCallbacks)
    											throws JposException
    {
    		// create E-Series service
    	if (logicalDeviceName.equals(physicalDeviceName1))
    	{
    		// The name must match exactly; the factory maps both E-Series IDs to this class, so
    		// the name alone picks the drawer.
    		m_SelectMMIO = E_SERIES_FIRST_MMIO;
    	}
    	else if (logicalDeviceName.equals(physicalDeviceName2))
    	{
    		m_SelectMMIO = E_SERIES_SECOND_MMIO;
    	}
    	else
    	{
    		throw new JposException(
    				JposConst.JPOS_E_ILLEGAL, logicalDeviceName);
    	}
    	// An already created IO object is reused and not initialized again.
    	if (eloJPosIO == null)
    	{
    		eloJPosIO = new EloJPosIO();
    		if (!eloJPosIO.init()) 
    		{
    			// dropped, so that the next open tries init again
    			eloJPosIO = null;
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
    	/* check E-Series service */
    	if (eloJPosIO == null)
    	{
    		throw new JposException(
    				JposConst.JPOS_E_NOSERVICE, "The Service is not available!");
    	}
    	// No pulse is sent while the status already reads open.
    	if (getDrawerOpened()) {
    		return ;
    	}
    	// If no drawer was selected by open(), neither case matches and nothing is written.
    	switch (m_SelectMMIO) {
    	case E_SERIES_FIRST_MMIO:
    	{
        	openCashDrawerMMIO(mmioAddressCD1);
    	}
    	break;

    	case E_SERIES_SECOND_MMIO:
    	{
        	openCashDrawerMMIO(mmioAddressCD2);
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
    	/* check E-Series service */
    	if (eloJPosIO == null)
    	{
    		throw new JposException(
    				JposConst.JPOS_E_NOSERVICE, "The Service is not available!");
    	}
		// The first phase polls every 100 ms until the elapsed sum reaches beepTimeout. For
		// example, beepTimeout 250 gives sleeps at 0, 100 and 200, and beeping starts once the
		// sum reaches 300.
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

    /**
     * Read-modify-write keeps the other register bits. Bit 0 goes set, clear, set with 300 ms
     * between steps, so a call takes about 600 ms and leaves bit 0 set.
     */
    private boolean openCashDrawerMMIO(long mmioAddress) throws JposException
    {
        	// set register
    	long regVal = eloJPosIO.read_register_long(mmioAddress);
        regVal |= 0x01;
        eloJPosIO.write_register_long(mmioAddress, regVal);
           	try {
           		Thread.sleep(300);
	        } catch (Exception e) {
				throw new JposException(
						JposConst.JPOS_E_FAILURE, "fail to delay!", e);
	        }
               	// reset register
        // ~0x01 is an int widened to long with sign extension, so the mask clears only bit 0 of
        // the 64-bit value.
        regVal &= (~0x01);
        eloJPosIO.write_register_long(mmioAddress, regVal);
           	try {
           		Thread.sleep(300);
	        } catch (Exception e) {
				throw new JposException(
						JposConst.JPOS_E_FAILURE, "fail to delay!", e);
	        }
               	// set register
        regVal |= 0x01;
        eloJPosIO.write_register_long(mmioAddress, regVal);

    	return true;
    }

    // IObase instance
    private EloJPosIO eloJPosIO = null;
    // no E-Series
    private static final int NO_E_SERIES = 0;
    // E-Series two MMIO
    private static final int E_SERIES_TWO_MMIO = 1;
    // E-Series first MMIO
    private static final int E_SERIES_FIRST_MMIO = 2;
    // E-Series second MMIO
    private static final int E_SERIES_SECOND_MMIO = 3;
    // selected MMIO
    private int m_SelectMMIO = NO_E_SERIES;
    // physical device description
    private static final String physicalDeviceDescription =
    									"Elo E-Series Cash Drawer(JavaPOS)";
    // physical device name
    public static final String physicalDeviceName = "Elo E-Series";
    /**
     * These must equal the E-Series entries in the factory's cashDrawerTable.
     */
    public static final String physicalDeviceName1 = "EloE-Series1";
    public static final String physicalDeviceName2 = "EloE-Series2";
    // The MMIO addresses
    private static final long mmioAddressCD1 = 0xFED0C398L;		// CD1 address
    private static final long mmioAddressCD2 = 0xFED0C308L;		// CD2 address
    /**
     * The status address is shared by both drawers, as used in getDrawerOpened().
     */
    private static final long mmioAddressStatus = 0xFED0C338L;	// status address
}
