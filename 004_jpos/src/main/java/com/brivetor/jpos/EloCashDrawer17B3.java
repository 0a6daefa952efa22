/*
 * Controls a cash drawer through GPIO registers reached by port I/O through EloJPosIO. open
 * initialises the helper and finds the GPIO base through PCI configuration space at bus 0, device
 * 0x1F, function 0. It then picks one of two pin sets whose use and direction bits match the
 * expected layout. openDrawer pulses the two signal pins, while getDrawerOpened and
 * waitForDrawerClose read the status pin. The drawer operations other than the name getters need a
 * successful open first, and close lets a later open run detection again.
 */
package com.brivetor.jpos;

import java.awt.Toolkit;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.EventCallbacks;

/** Elo B/C Rev.B Cash Drawer implementation */
class EloCashDrawer17B3 implements EloCashDrawer {
	/**
	 * Port I/O helper. It is null while closed or before a successful open, and getDrawerOpened,
	 * openDrawer and waitForDrawerClose throw JPOS_E_NOSERVICE when it is null.
	 */
	private EloJPosIO eloJPosIO = null;
	
	/**
	 * Base I/O port of the GPIO registers, or 0 when detection found no matching device. Every pin
	 * helper returns false while it is 0.
	 */
	private long m_GPIOBASE = 0;
	/**
	 * Pin numbers in the range 0-67, chosen by open from the SC14 or SC15 constant set. Signal1
	 * and Signal2 are driven to pulse the drawer, and Status is read back.
	 */
	private int Signal1 = 0;
	private int Signal2 = 0;
	private int Status = 0;

	private static final String physicalDeviceDescription = "Elo B/C Rev.B Cash Drawer(JavaPOS)";
	public static final String physicalDeviceName = "EloBC-Rev.B";
	/**
	 * Two candidate pin layouts. open tries the SC14 set first and falls back to the SC15 set.
	 */
	private static final int Config_SC14_Signal1 = 26;
	private static final int Config_SC14_Signal2 = 28;
	private static final int Config_SC14_Status = 22;
	private static final int Config_SC15_Signal1 = 36;
	private static final int Config_SC15_Signal2 = 37;
	private static final int Config_SC15_Status = 1;
	/**
	 * Standard PCI configuration mechanism ports: a packed address goes to the first, and the
	 * register it selects is then read through the second.
	 */
	private static final short PCI_CONFIG_ADDRESS = 0xCF8;
	private static final short PCI_CONFIG_DATA    = 0xCFC;
	private static final int BUS_MAX = 0xFF;
	private static final int DEVICE_MAX = 0x1F;
	private static final int FUNCTION_MAX = 0x7;
	/**
	 * Register offsets added to m_GPIOBASE. Each bank of 32 pins has its own use-select,
	 * direction-select and level register; for example, pins 32-63 use 0x30, 0x34 and 0x38.
	 */
	private static final byte GPIO_USE_SEL1 = 0x00;
	private static final byte GP_IO_SEL1    = 0x04;
	private static final byte GP_LVL1       = 0x0C;
	private static final byte GPO_BLINK1    = 0x18;
	private static final byte GPI_INV1      = 0x2C;
	private static final byte GPIO_USE_SEL2 = 0x30;
	private static final byte GP_IO_SEL2    = 0x34;
	private static final byte GP_LVL2       = 0x38;
	private static final byte GPIO_USE_SEL3 = 0x40;
	private static final byte GP_IO_SEL3    = 0x44;
	private static final byte GP_LVL3       = 0x48;

	public EloCashDrawer17B3() {
	}
	
	/**
	 * Packs a CF8-style config address: bus in bits 16-23, device (5 bits) in 11-15, function
	 * (3 bits) in 8-10, bit 31 set; e.g. (0, 0x1F, 0) gives 0x8000F800.
	 */
	private long PCI_Index(int bus, int device, int function)
	{	
		long address = 0;
		
		address = bus & BUS_MAX;
		address <<= 8;
		address |= (device & DEVICE_MAX) << 3;
		address |= (function & FUNCTION_MAX);
		address <<= 8; // Register offset
		address |= 0x80000000L;    // Enable configuration addressing	
		
		return address;
	
	}
	
	/**
	 * Reads one 32-bit configuration register. reg is ORed into the low byte that PCI_Index leaves
	 * clear. The address write must come first, because the data port returns whichever register
	 * the last address selected.
	 */
	private long GetPCI(int bus, int device, int function, int reg)
	{
		long v = 0;
		long address = 0;

		address = PCI_Index(bus, device, function) | reg;
		eloJPosIO.outport_long(PCI_CONFIG_ADDRESS, address);
		v = eloJPosIO.inport_long(PCI_CONFIG_DATA);
		
		return v;

	}
	
	/**
	 * Returns 0 unless the vendor ID, the low half of register 0, is 0x8086; every GPIO helper
	 * treats a base of 0 as unavailable.
	 */
	private long GetGPIOBase()
	{
		
		long v = 0;
		long base;
		
		v = GetPCI(0, 0x1F, 0, 0x0);
		
		if(0x8086==(v & 0xFFFF))
		{
			// Register 0x48 holds the base. Masking with 0xFF80 keeps bits 7-15, so a raw value of
			// 0x0501 yields 0x0500.
			base = GetPCI(0, 0x1F, 0, 0x48);

			v = GetPCI(0, 0x1F, 0, 0x4C);
			
			base &= 0xFF80;
			
			return base;
			
		}else
		{
			return 0;
		}
	
	}
	
	/**
	 * Sets or clears one pin's level by a read-modify-write of its bank's level register, leaving
	 * the other bits as read. It returns false when the base is 0 or iID is outside 0-67, and
	 * otherwise returns true only if a re-read shows the bit equal to value.
	 */
	private boolean SetGPIOPin(int iID, boolean value)	
	{

		long mask, pin, v;

		if (m_GPIOBASE == 0)
			return false;

		// Wrong ID
		if ( (iID >= 0) && (iID < 32) ) 
		{
			// Pins map to banks of 32. For example, iID 36 gives mask 1<<4 = 0x10 in the register
			// at base + GP_LVL2, and iID 65 gives 0x2 at base + GP_LVL3.
			mask = 1;
			mask<<= iID;
			pin = m_GPIOBASE + GP_LVL1;
		}
		else if ( (iID >= 32) && (iID < 64) )	
		{
			mask = 1;
			mask <<= (iID - 32);
			pin = m_GPIOBASE + GP_LVL2;
		}	
		else if ( (iID >= 64) && (iID < 68) )
		{

			mask = 1;
			mask<<= (iID - 64);
			pin = m_GPIOBASE + GP_LVL3;
		}
		else 
		{
			return false;
		}

		v = eloJPosIO.inport_long(pin);

		if (value)
			v |= mask;
		else
			v &= (~mask);
		eloJPosIO.outport_long(pin, v);

		// The result comes from reading the register back, not from the value just written.
		if (	((eloJPosIO.inport_long(pin) & mask)  != 0)	== value	) 
		{
		 	return true;	
		}
		else   		
		{	
			return false;	
		}

	}
	
	/**
	 * Returns the pin's current level bit. A low pin, an out-of-range iID and a base of 0 all give
	 * false, so a caller cannot tell them apart.
	 */
	private boolean GetGPIOPin(int iID)
	{

		long mask, pin, v;

		if (m_GPIOBASE == 0)
			return false;

		// Wrong ID
		if ( (iID >= 0) && (iID < 32) ) 
		{
			mask = 1;
			mask <<= iID;
			pin = m_GPIOBASE + GP_LVL1;
		}
		else if ( (iID >= 32) && (iID < 64) )
		{
			mask = 1;
			mask <<= (iID - 32);
			pin = m_GPIOBASE + GP_LVL2;
		}
		else if ( (iID >= 64) && (iID < 68) )
		{
			mask = 1;
			mask<<= (iID - 64);
			pin = m_GPIOBASE + GP_LVL3;
		}
		else 
		{
			return false;
		}

		v = eloJPosIO.inport_long(pin);

		if ((v & mask) != 0)
		{
			return true;
		}
		else
		{
			return false;
		}

	}
	
	private boolean SetGPIOPinUse(int iID, boolean value)	
	{

		long mask, pin, v;

		if (m_GPIOBASE == 0)
			return false;

		// Wrong ID
		if ( (iID >= 0) && (iID < 32) ) 
		{
			mask = 1;
			mask<<= iID;
			pin = m_GPIOBASE + GPIO_USE_SEL1;
		}
		else if ( (iID >= 32) && (iID < 64) )	
		{
			mask = 1;
			mask <<= (iID - 32);
			pin = m_GPIOBASE + GPIO_USE_SEL2;
		}	
		else if ( (iID >= 64) && (iID < 68) )
		{

			mask = 1;
			mask<<= (iID - 64);
			pin = m_GPIOBASE + GPIO_USE_SEL3;
		}
		else 
		{
			return false;
		}

		v = eloJPosIO.inport_long(pin);

		if (value)
			v |= mask;
		else
			v &= (~mask);
		eloJPosIO.outport_long(pin, v);

		if (	((eloJPosIO.inport_long(pin) & mask)  != 0)	== value	) 
		{
		 	return true;	
		}
		else   		
		{	
			return false;	
		}

	}
	
	/**
	 * Reads the pin's bit in its use-select register, using the same bank mapping as GetGPIOPin.
	 * open requires this bit to be set for all three drawer pins.
	 */
	private boolean GetGPIOPinUse(int iID)
	{

		long mask, pin, v;

		if (m_GPIOBASE == 0)
			return false;

		// Wrong ID
		if ( (iID >= 0) && (iID < 32) ) 
		{
			mask = 1;
			mask <<= iID;
			pin = m_GPIOBASE + GPIO_USE_SEL1;
		}
		else if ( (iID >= 32) && (iID < 64) )
		{
			mask = 1;
			mask <<= (iID - 32);
			pin = m_GPIOBASE + GPIO_USE_SEL2;
		}
		else if ( (iID >= 64) && (iID < 68) )
		{
			mask = 1;
			mask<<= (iID - 64);
			pin = m_GPIOBASE + GPIO_USE_SEL3;
		}
		else 
		{
			return false;
		}

		v = eloJPosIO.inport_long(pin);

		if ((v & mask) != 0)
		{
			return true;
		}
		else
		{
			return false;
		}

	}

	private boolean SetGPIOPinMode(int iID, boolean value)	
	{

		long mask, pin, v;

		if (m_GPIOBASE == 0)
			return false;

		// Wrong ID
		if ( (iID >= 0) && (iID < 32) ) 
		{
			mask = 1;
			mask<<= iID;
			pin = m_GPIOBASE + GP_IO_SEL1;
		}
		else if ( (iID >= 32) && (iID < 64) )	
		{
			mask = 1;
			mask <<= (iID - 32);
			pin = m_GPIOBASE + GP_IO_SEL2;
		}	
		else if ( (iID >= 64) && (iID < 68) )
		{

			mask = 1;
			mask<<= (iID - 64);
			pin = m_GPIOBASE + GP_IO_SEL3;
		}
		else 
		{
			return false;
		}

		v = eloJPosIO.inport_long(pin);

		if (value)
			v |= mask;
		else
			v &= (~mask);
		eloJPosIO.outport_long(pin, v);

		if (	((eloJPosIO.inport_long(pin) & mask)  != 0)	== value	) 
		{
		 	return true;	
		}
		else   		
		{	
			return false;	
		}

	}
	
	/**
	 * Reads the pin's bit in its direction-select register. open expects this bit clear for both
	 * signal pins and set for the status pin.
	 */
	private boolean GetGPIOPinMode(int iID)
	{

		long mask, pin, v;

		if (m_GPIOBASE == 0)
			return false;

		// Wrong ID
		if ( (iID >= 0) && (iID < 32) ) 
		{
			mask = 1;
			mask <<= iID;
			pin = m_GPIOBASE + GP_IO_SEL1;
		}
		else if ( (iID >= 32) && (iID < 64) )
		{
			mask = 1;
			mask <<= (iID - 32);
			pin = m_GPIOBASE + GP_IO_SEL2;
		}
		else if ( (iID >= 64) && (iID < 68) )
		{
			mask = 1;
			mask<<= (iID - 64);
			pin = m_GPIOBASE + GP_IO_SEL3;
		}
		else 
		{
			return false;
		}

		v = eloJPosIO.inport_long(pin);

		if ((v & mask) != 0)
		{
			return true;
		}
		else
		{
			return false;
		}

	}		

    public String getPhysicalDeviceDescription() throws JposException
    {
        return physicalDeviceDescription;
    }

    public String getPhysicalDeviceName() throws JposException
    {
        return physicalDeviceName;
    }

    /**
     * Reports open only when the Status pin reads high. A base of 0 reports closed instead of
     * throwing.
     */
    public boolean getDrawerOpened() throws JposException {
        if (eloJPosIO == null) {
            throw new JposException(JposConst.JPOS_E_NOSERVICE,
                    "The Service is not available!");
        }
        if (m_GPIOBASE != 0 && GetGPIOPin(Status)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Releases the helper and clears the reference, so a repeated close does not call uninit again
     * and the next open reinitialises.
     */
    public void close() throws JposException {
        if (eloJPosIO != null) {
            eloJPosIO.uninit();
        }
        eloJPosIO=null;
    }

    /**
     * Does nothing when already open. After init succeeds, it accepts a pin set only if all three
     * pins have their use bit set, both signals have their direction bit clear, and Status has its
     * direction bit set. It checks the SC14 set and then the SC15 set. If no set matches or the
     * base is 0, the helper is released and JPOS_E_NOSERVICE is thrown.
     */
    public void open(String s, EventCallbacks eventcallbacks)
            throws JposException {
        if(eloJPosIO==null)
        {
        	eloJPosIO = new EloJPosIO();
        	
        	if(!eloJPosIO.init())
            {
        		// dropped, so that the next open tries init again
        		eloJPosIO = null;
    			throw new JposException(JposConst.JPOS_E_NOSERVICE,"The Service is not available!");
            }
        	
        	Signal1 = Config_SC14_Signal1;
        	Signal2 = Config_SC14_Signal2;
        	Status = Config_SC14_Status;
        	// Must come after init, because base detection reads configuration space through the
        	// helper.
        	m_GPIOBASE = GetGPIOBase();
        	
        	if(m_GPIOBASE!=0)
        	{
        		if (GetGPIOPinUse(Signal1) && 
        		    GetGPIOPinUse(Signal2) &&
        		    GetGPIOPinUse(Status) && 
        		    !GetGPIOPinMode(Signal1) &&
        		    !GetGPIOPinMode(Signal2) &&
        		     GetGPIOPinMode(Status))
        		{
        			return;
        		}
        		else
        		{
                	Signal1 = Config_SC15_Signal1;
                	Signal2 = Config_SC15_Signal2;
                	Status = Config_SC15_Status;
                	m_GPIOBASE = GetGPIOBase();
                	
                	if (GetGPIOPinUse(Signal1) && 
                		GetGPIOPinUse(Signal2) &&             		    
                		GetGPIOPinUse(Status) && 
                		!GetGPIOPinMode(Signal1) &&
                		!GetGPIOPinMode(Signal2) &&
                		 GetGPIOPinMode(Status))
                	{
        			    return;
                	}
                	else
                	{
                		// released, so that the next open runs the detection again
                		close();
            			throw new JposException(JposConst.JPOS_E_NOSERVICE,"GPIO Error!");
                	}
        		}
        	}
        	else
        	{
        		close();
    			throw new JposException(JposConst.JPOS_E_NOSERVICE,"GPIO Error!");
        	}
        }

    }

    public void openDrawer() throws JposException {
        if (eloJPosIO == null) {
        	throw new JposException(JposConst.JPOS_E_NOSERVICE,
                    "The Service is not available!");
        }
        
        // A drawer that already reads open is left alone, so no pulse is sent.
        if (getDrawerOpened()) {
            return;
        }
        if (m_GPIOBASE != 0) 
        {
            // Both signals go high together for about 300 ms and then low, forming one pulse. If
            // the sleep throws, the exception leaves before the pins are driven low.
            SetGPIOPin(Signal1, true);
            SetGPIOPin(Signal2, true);
            
            try {
    	        Thread.sleep(300);
    	    } catch (Exception e) {
    	        throw new JposException(JposConst.JPOS_E_FAILURE,
    	                "fail to delay!", e);
    	    }           
            
            SetGPIOPin(Signal1, false);
            SetGPIOPin(Signal2, false);
        
            
        }

        
    }

    /**
     * Blocks until the Status pin reads low. It polls every 100 ms until the summed sleep reaches
     * beepTimeout, then beeps and sleeps beepDelay on each check. For example, beepTimeout 250
     * sleeps at sums 0, 100 and 200, reaching 300 before the first beep. A beepTimeout of 0 or
     * less beeps on the first check.
     */
    public void waitForDrawerClose(int beepTimeout, int beepFrequency,
        int beepDuration, int beepDelay) throws JposException {
        if (eloJPosIO == null) {
            throw new JposException(JposConst.JPOS_E_NOSERVICE,
                    "The Service is not available!");
        }
        int nWaitTime = 100;
        int nSleepTime = 0;
        while (getDrawerOpened()) {
            if (nSleepTime < beepTimeout) {
                try {
                    Thread.sleep(nWaitTime);
                    nSleepTime += nWaitTime;
                } catch (Exception e) {
                    throw new JposException(JposConst.JPOS_E_FAILURE,
                            "fail to delay!", e);
                }
            } else {
                Toolkit.getDefaultToolkit().beep();

                try {
        	        // A negative beepDelay makes Thread.sleep throw IllegalArgumentException,
        	        // which this catch rethrows as JPOS_E_FAILURE.
        	        Thread.sleep(beepDelay);
        	    } catch (Exception e) {
        	        throw new JposException(JposConst.JPOS_E_FAILURE,
        	                "fail to delay!", e);
        	    }              

            }
        }
    }
	 

}
