/*
 * Drives a cash drawer through chipset GPIO pins, using raw I/O port access through EloJPosIO.
 * open() starts the native layer, finds the GPIO register block through PCI configuration space,
 * and picks one of two pin layouts (SA20 first, then SA19) by checking or programming each pin's
 * use and mode bits. openDrawer() pulses the two signal pins in a fixed timed order, while
 * getDrawerOpened() and waitForDrawerClose() read the status pin. The drawer operations need a
 * prior successful open, which sets eloJPosIO, m_GPIOBASE, the pin numbers and the layout flag
 * that every register helper shares.
 */
package com.brivetor.jpos;

import java.awt.Toolkit;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.EventCallbacks;

class EloCashDrawerXSeries implements EloCashDrawer
{

	public EloCashDrawerXSeries()
	{
		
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
	 * Reports opened exactly when the status pin's level bit reads 1; with no GPIO base it reports
	 * closed rather than failing.
	 */
	public boolean getDrawerOpened() throws JposException
	{
		if(eloJPosIO == null)
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "The Service is not available!"); 
		if(m_GPIOBASE != 0)
			if(GetGPIOPin(Status))
				return true;
			else
				return false;
		else
			return false;
	}

	/**
	 * Calling this when already closed only sets the field to null again. m_GPIOBASE and the pin
	 * fields keep their values, but the drawer methods check eloJPosIO first.
	 */
	public void close() throws JposException
	{
		if(eloJPosIO != null)
			eloJPosIO.uninit();
		eloJPosIO = null;
	}
	
	public void open(String logicalName, EventCallbacks eventcallbacks) throws JposException
	{
		// A second open while already open returns at once without repeating detection.
		if(eloJPosIO == null)
		{
			eloJPosIO = new EloJPosIO();
			if(!eloJPosIO.init())
			{
				// dropped, so that the next open tries init again
				eloJPosIO = null;
				throw new JposException(JposConst.JPOS_E_NOSERVICE
									   ,"The Service is not available!");
			}
			// The SA20 pins are tried first, with the SA20 base mask, because GetGPIOBase reads
			// m_bIsSA19 to choose its mask.
			m_bIsSA19 = false;
			Signal1 = Config_SA20_Signal1;
			Signal2 = Config_SA20_Signal2;
			Status = Config_SA20_Status;
			m_GPIOBASE = GetGPIOBase();
			if(m_GPIOBASE != 0)
			{
				// SA20 is accepted only if all three pins already have use bit 1, both signal pins
				// have mode bit 0 and the status pin has mode bit 1; no register is written on
				// this path.
				if(!(GetGPIOPinUse(Signal1) && GetGPIOPinUse(Signal2) && GetGPIOPinUse(Status) &&
					!GetGPIOPinMode(Signal1) && !GetGPIOPinMode(Signal2) && GetGPIOPinMode(Status)))
				{
					m_bIsSA19 = true;
					Signal1 = Config_SA19_Signal1;
					Signal2 = Config_SA19_Signal2;
					Status = Config_SA19_Status;
					// The base is read again because the SA19 mask can give a different result: a
					// raw dword of 0x0581 yields 0x0580 under SA20 but 0x0500 under SA19.
					m_GPIOBASE = GetGPIOBase();
					// The setters' own read-back results are ignored, and the combined check below
					// re-reads every bit instead. If the base came back 0, every setter and getter
					// returns false, so that check fails and open throws.
					SetGPIOPinUse(Signal1, true);
					SetGPIOPinUse(Signal2, true);
					SetGPIOPinUse(Status, true);
					SetGPIOPinMode(Signal1, false);
					SetGPIOPinMode(Signal2, false);
					SetGPIOPinMode(Status, true);
					if(!(GetGPIOPinUse(Signal1) && GetGPIOPinUse(Signal2) && GetGPIOPinUse(Status) &&
						!GetGPIOPinMode(Signal1) && !GetGPIOPinMode(Signal2) && GetGPIOPinMode(Status)))
					{
						// released, so that the next open runs the detection again
						close();
						throw new JposException(JposConst.JPOS_E_NOSERVICE, "GPIO Error!");
					}
				}
			}
			else
			{
				close();
				throw new JposException(JposConst.JPOS_E_NOSERVICE, "GPIO Error!");
			}
		}
		else
			return;
	}
	
	/**
	 * A drawer that already reads opened is left alone, and with no GPIO base the call returns
	 * without touching any pin.
	 */
	public void openDrawer() throws JposException
	{
		if(eloJPosIO == null)
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "The Service is not available!"); 
		if(getDrawerOpened())
			return;

		if(m_GPIOBASE != 0)
		{
			// The order is Signal1 high, 300 ms, Signal2 high, 300 ms, Signal1 low, 300 ms,
			// Signal2 low, so the call blocks about 900 ms. An interrupt during a pause throws
			// JPOS_E_FAILURE and leaves any pin already raised at its high level.
			SetGPIOPin(Signal1, true);
			try
			{
				Thread.sleep(300);
			}
			catch(Exception e)
			{
				throw new JposException(JposConst.JPOS_E_FAILURE, "fail to delay!", e);
			}
			SetGPIOPin(Signal2, true);
			try
			{
				Thread.sleep(300);
			}
			catch(Exception e)
			{
				throw new JposException(JposConst.JPOS_E_FAILURE, "fail to delay!", e);
			}
			SetGPIOPin(Signal1, false);
			try
			{
				Thread.sleep(300);
			}
			catch(Exception e)
			{
				throw new JposException(JposConst.JPOS_E_FAILURE, "fail to delay!", e);
			}
			SetGPIOPin(Signal2, false);
		}

		return;
	}

	/**
	 * Polls the status pin every 100 ms without sound until beepTimeout milliseconds have been
	 * counted, then beeps once per beepDelay ms until the drawer reads closed. For example, a
	 * beepTimeout of 1000 gives ten silent polls (counts 0 to 900) before the first beep, and a
	 * beepTimeout of 0 or less beeps from the start. There is no overall time limit.
	 */
	public void waitForDrawerClose(int beepTimeout, int beepFrequency, int beepDuration, int beepDelay) throws JposException
	{
		if(eloJPosIO == null)
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "The Service is not available!"); 
		int timeoutCount = 0;
		int sleepTime = 100;

		while(getDrawerOpened())
		{
			if(timeoutCount < beepTimeout)
			{
				try
				{
					Thread.sleep(sleepTime);
				}
				catch(Exception e)
				{
					throw new JposException(JposConst.JPOS_E_FAILURE, "fail to delay!", e);
				}
				timeoutCount += sleepTime;
			} else
			{
				Toolkit.getDefaultToolkit().beep();
				try
				{
					// A negative beepDelay makes Thread.sleep throw IllegalArgumentException,
					// which this catch turns into JPOS_E_FAILURE.
					Thread.sleep(beepDelay);
				}
				catch(Exception e)
				{
					throw new JposException(JposConst.JPOS_E_FAILURE, "fail to delay!", e);
				}
			}
		}

		return;
	}

	/**
	 * Builds a PCI configuration address with the enable bit 31, the bus in bits 23 to 16, the
	 * device in bits 15 to 11 and the function in bits 10 to 8, leaving the low byte for the
	 * register offset. For bus 0, device 31, function 0: 31 << 3 is 0xF8, shifted to 0xF800, then
	 * ORed to 0x8000F800.
	 */
	private long PCI_Index(int bus, int device, int function)
	{
		long id = 0;
		id |= (bus & BUS_MAX) << 8;
		id |= (device & DEVICE_MAX) << 3;
		id |= (function & FUNCTION_MAX);
		id <<= 8;
		id |= 0x80000000L; 
		return id;
	}

	/**
	 * Writes the address to port 0xCF8 and then reads the dword at port 0xCFC. Offset 0x48 on bus
	 * 0, device 31, function 0 writes 0x8000F848. The offset is ORed in unchecked, so it must fit
	 * in the low byte.
	 */
	private long GetPCI(int bus, int device, int function, int offset)
	{
		long addr = PCI_Index(bus, device, function);
		addr |= offset;
		eloJPosIO.outport_long(PCI_CONFIG_ADDRESS, addr);
		return eloJPosIO.inport_long(PCI_CONFIG_DATA);
	}
	
	private long GetGPIOBase()
	{
		long retval;
		// A vendor ID (the low half of the dword at offset 0) other than 0x8086 yields base 0,
		// which open() reports as "GPIO Error!".
		if((GetPCI(0, 31, 0, 0x0) & 0xFFFF) == 0x8086)
		{
			// The dword at offset 0x48 is taken as the GPIO base after its low bits are masked
			// off. The mask depends on m_bIsSA19, so this must run after that flag is set.
			retval = GetPCI(0, 31, 0, 0x48);
			if(m_bIsSA19)
			{
				retval = (retval & 0xFF00L);
			} else
			{
				retval = (retval & 0xFF80L);
			}
			return retval;
		} else
		{
			return 0L;
		}
	}

	/**
	 * Set the specified GPIO pin level, even if the pin is not configured
	 * as an output.
	 */
	private boolean SetGPIOPin(int pin, boolean value)
	{
		// All six GPIO helpers map pins the same way. Pins 0 to 31 use the bank-1 register with
		// mask 1 << pin, pins 32 to 63 use bank 2 with 1 << (pin - 32), and pins 64 to 67 use the
		// SC_ register with 1 << (pin - 64); any other pin, or a zero base, returns false. For
		// example, SA20 pin 36 maps to mask 0x10 at base + 0x38, and SA19 pin 8 maps to mask 0x100
		// at base + 0x80 + 0x08.
		if(m_GPIOBASE != 0)
		{
			long m_Mask = 0;
			long m_Addr = 0;
			long m_Value = 0;
			if(pin < 32 && pin >= 0)
			{
				m_Mask = 1L << pin;

				if(m_bIsSA19)
				{
					m_Addr = m_GPIOBASE + 0x80 + SUS_GP_LVL_31_0;
				} else
				{
					m_Addr = m_GPIOBASE + GP_LVL1;
				}
			} else if(pin < 64 && pin >= 32)
			{
				pin -= 32;
				m_Mask = 1L << pin;
				if(m_bIsSA19)
				{
					m_Addr = m_GPIOBASE + 0x80 + SUS_GP_LVL_43_32;
				} else
				{
					m_Addr = m_GPIOBASE + GP_LVL2;
				}
			} else if(pin < 68 && pin >= 64)
			{
				pin -= 64;
				m_Mask = 1L << pin;
				if(m_bIsSA19)
				{
					m_Addr = m_GPIOBASE + SC_GP_LVL_95_64;
				} else
				{
					m_Addr = m_GPIOBASE + SC_GP_LVL_95_64;
				}
			} else
			{
				return false;
			}
			// Read-modify-write leaves the other bits of the register unchanged, and the read-back
			// after the write returns true only if the pin's bit now equals value.
			m_Value = eloJPosIO.inport_long(m_Addr);
			if(value)
			{
				m_Value |= m_Mask;
			} else
			{
				m_Value &= ~m_Mask;
			}
			eloJPosIO.outport_long(m_Addr, m_Value);
			m_Value = eloJPosIO.inport_long(m_Addr);
			m_Value &= m_Mask;
			if(m_Value != 0)
			{
				if(value)
					return true;
				else
					return false;
			}
			else
			{
				if(value)
					return false;
				else
					return true;
			}
		} else
		{
			return false;
		}
	}


	/**
	 * Get the specified GPIO pin level, even if the pin is not configured as
	 * an input.
	 */
	private boolean GetGPIOPin(int pin)
	{
		if(m_GPIOBASE != 0)
		{
			long m_Mask = 0;
			long m_Addr = 0;
			long m_Value = 0;
			if(pin < 32 && pin >= 0)
			{
				m_Mask = 1L << pin;

				if(m_bIsSA19)
				{
					m_Addr = m_GPIOBASE + 0x80 + SUS_GP_LVL_31_0;
				} else
				{
					m_Addr = m_GPIOBASE + GP_LVL1;
				}
			} else if(pin < 64 && pin >= 32)
			{
				pin -= 32;
				m_Mask = 1L << pin;
				if(m_bIsSA19)
				{
					m_Addr = m_GPIOBASE + 0x80 + SUS_GP_LVL_43_32;
				} else
				{
					m_Addr = m_GPIOBASE + GP_LVL2;
				}
			} else if(pin < 68 && pin >= 64)
			{
				pin -= 64;
				m_Mask = 1L << pin;
				if(m_bIsSA19)
				{
					m_Addr = m_GPIOBASE + SC_GP_LVL_95_64;
				} else
				{
					m_Addr = m_GPIOBASE + SC_GP_LVL_95_64;
				}
			} else
			{
				return false;
			}
			m_Value = eloJPosIO.inport_long(m_Addr);
			m_Value &= m_Mask;
			// A 1 bit reads as true; for the status pin, this is what getDrawerOpened reports as
			// opened.
			if(m_Value != 0)
				return true;
			else
				return false;
		} else
		{
			return false;
		}
	}

	/**
	 * Set the GPIO use.
	 */
	private boolean SetGPIOPinUse(int pin, boolean value)
	{
		if(m_GPIOBASE != 0)
		{
			long m_Mask = 0;
			long m_Addr = 0;
			long m_Value = 0;
			if(pin < 32 && pin >= 0)
			{
				m_Mask = 1L << pin;

				if(m_bIsSA19)
				{
					m_Addr = m_GPIOBASE + 0x80 + SUS_USE_SEL_31_0;
				} else
				{
					m_Addr = m_GPIOBASE + GPIO_USE_SEL1;
				}
			} else if(pin < 64 && pin >= 32)
			{
				pin -= 32;
				m_Mask = 1L << pin;
				if(m_bIsSA19)
				{
					m_Addr = m_GPIOBASE + 0x80 + SUS_USE_SEL_43_32;
				} else
				{
					m_Addr = m_GPIOBASE + GPIO_USE_SEL2;
				}
			} else if(pin < 68 && pin >= 64)
			{
				pin -= 64;
				m_Mask = 1L << pin;
				if(m_bIsSA19)
				{
					m_Addr = m_GPIOBASE + SC_USE_SEL_95_64;
				} else
				{
					m_Addr = m_GPIOBASE + SC_USE_SEL_95_64;
				}
			} else
			{
				return false;
			}
			// This uses the same read-modify-write and read-back as SetGPIOPin, applied to the
			// use-select register.
			m_Value = eloJPosIO.inport_long(m_Addr);
			if(value)
			{
				m_Value |= m_Mask;
			} else
			{
				m_Value &= ~m_Mask;
			}
			eloJPosIO.outport_long(m_Addr, m_Value);
			m_Value = eloJPosIO.inport_long(m_Addr);
			m_Value &= m_Mask;
			if(m_Value != 0)
			{
				if(value)
					return true;
				else
					return false;
			}
			else
			{
				if(value)
					return false;
				else
					return true;
			}
		} else
		{
			return false;
		}
	}

	/**
	 * Reads the use-select bit; open() requires it to be 1 for all three pins.
	 */
	private boolean GetGPIOPinUse(int pin)
	{
		if(m_GPIOBASE != 0)
		{
			long m_Mask = 0;
			long m_Addr = 0;
			long m_Value = 0;
			if(pin < 32 && pin >= 0)
			{
				m_Mask = 1L << pin;

				if(m_bIsSA19)
				{
					m_Addr = m_GPIOBASE + 0x80 + SUS_USE_SEL_31_0;
				} else
				{
					m_Addr = m_GPIOBASE + GPIO_USE_SEL1;
				}
			} else if(pin < 64 && pin >= 32)
			{
				pin -= 32;
				m_Mask = 1L << pin;
				if(m_bIsSA19)
				{
					m_Addr = m_GPIOBASE + 0x80 + SUS_USE_SEL_43_32;
				} else
				{
					m_Addr = m_GPIOBASE + GPIO_USE_SEL2;
				}
			} else if(pin < 68 && pin >= 64)
			{
				pin -= 64;
				m_Mask = 1L << pin;
				if(m_bIsSA19)
				{
					m_Addr = m_GPIOBASE + SC_USE_SEL_95_64;
				} else
				{
					m_Addr = m_GPIOBASE + SC_USE_SEL_95_64;
				}
			} else
			{
				return false;
			}
			m_Value = eloJPosIO.inport_long(m_Addr);
			m_Value &= m_Mask;
			if(m_Value != 0)
				return true;
			else
				return false;
		} else
		{
			return false;
		}
	}

	/**
	 * Set the GPIO Mode.
	 *
	 * @param value true:GPIO mode, false:GPO mode
	 */
	private boolean SetGPIOPinMode(int pin, boolean value)
	{
		if(m_GPIOBASE != 0)
		{
			long m_Mask = 0;
			long m_Addr = 0;
			long m_Value = 0;
			if(pin < 32 && pin >= 0)
			{
				m_Mask = 1L << pin;

				if(m_bIsSA19)
				{
					m_Addr = m_GPIOBASE + 0x80 + SUS_IO_SEL_31_0;
				} else
				{
					m_Addr = m_GPIOBASE + GP_IO_SEL1;
				}
			} else if(pin < 64 && pin >= 32)
			{
				pin -= 32;
				m_Mask = 1L << pin;
				if(m_bIsSA19)
				{
					m_Addr = m_GPIOBASE + 0x80 + SUS_IO_SEL_43_32;
				} else
				{
					m_Addr = m_GPIOBASE + GP_IO_SEL2;
				}
			} else if(pin < 68 && pin >= 64)
			{
				pin -= 64;
				m_Mask = 1L << pin;
				if(m_bIsSA19)
				{
					m_Addr = m_GPIOBASE + SC_IO_SEL_95_64;
				} else
				{
					m_Addr = m_GPIOBASE + SC_IO_SEL_95_64;
				}
			} else
			{
				return false;
			}
			// This uses the same read-modify-write and read-back as SetGPIOPin, applied to the
			// IO-select register.
			m_Value = eloJPosIO.inport_long(m_Addr);
			if(value)
			{
				m_Value |= m_Mask;
			} else
			{
				m_Value &= ~m_Mask;
			}
			eloJPosIO.outport_long(m_Addr, m_Value);
			m_Value = eloJPosIO.inport_long(m_Addr);
			m_Value &= m_Mask;
			if(m_Value != 0)
			{
				if(value)
					return true;
				else
					return false;
			}
			else
			{
				if(value)
					return false;
				else
					return true;
			}
		} else
		{
			return false;
		}
	}

	/**
	 * Reads the IO-select bit; open() expects 0 for both signal pins and 1 for the status pin.
	 */
	private boolean GetGPIOPinMode(int pin)
	{
		if(m_GPIOBASE != 0)
		{
			long m_Mask = 0;
			long m_Addr = 0;
			long m_Value = 0;
			if(pin < 32 && pin >= 0)
			{
				m_Mask = 1L << pin;

				if(m_bIsSA19)
				{
					m_Addr = m_GPIOBASE + 0x80 + SUS_IO_SEL_31_0;
				} else
				{
					m_Addr = m_GPIOBASE + GP_IO_SEL1;
				}
			} else if(pin < 64 && pin >= 32)
			{
				pin -= 32;
				m_Mask = 1L << pin;
				if(m_bIsSA19)
				{
					m_Addr = m_GPIOBASE + 0x80 + SUS_IO_SEL_43_32;
				} else
				{
					m_Addr = m_GPIOBASE + GP_IO_SEL2;
				}
			} else if(pin < 68 && pin >= 64)
			{
				pin -= 64;
				m_Mask = 1L << pin;
				if(m_bIsSA19)
				{
					m_Addr = m_GPIOBASE + SC_IO_SEL_95_64;
				} else
				{
					m_Addr = m_GPIOBASE + SC_IO_SEL_95_64;
				}
			} else
			{
				return false;
			}
			m_Value = eloJPosIO.inport_long(m_Addr);
			m_Value &= m_Mask;
			if(m_Value != 0)
				return true;
			else
				return false;
		} else
		{
			return false;
		}
	}

	/**
	 * Null means closed; every drawer operation checks it, and open() only initializes when it is
	 * null.
	 */
	private EloJPosIO eloJPosIO = null;
	/**
	 * Holds the GPIO I/O base from GetGPIOBase; a value of 0 makes every pin helper return false.
	 */
	private long m_GPIOBASE = 0;
	/**
	 * Signal1, Signal2 and Status are pin numbers that open() copies from the SA20 or SA19
	 * constants.
	 */
	private int Signal1 = 0;
	private int Signal2 = 0;
	private int Status = 0;
	/**
	 * Selects the SA19 register offsets (banks at base + 0x80) and the 0xFF00 base mask instead of
	 * 0xFF80.
	 */
	private boolean m_bIsSA19 = false;
    private static final String physicalDeviceDescription = "Elo X-Series Cash Drawer(JavaPOS)";
    public static final String physicalDeviceName = "EloX-Series";
	/**
	 * The SA19 pins all fall in the bank-1 registers.
	 */
	private static final int Config_SA19_Signal1 = 8;
	private static final int Config_SA19_Signal2 = 9;
	private static final int Config_SA19_Status = 10;
	/**
	 * In the SA20 layout, signals 36 and 37 fall in bank 2 and status pin 1 falls in bank 1.
	 */
	private static final int Config_SA20_Signal1 = 36;
	private static final int Config_SA20_Signal2 = 37;
	private static final int Config_SA20_Status = 1;
	/**
	 * PCI configuration mechanism ports: the address register, then the data register.
	 */
	private static final short PCI_CONFIG_ADDRESS = 0x0CF8;
	private static final short PCI_CONFIG_DATA    = 0x0CFC;
	/**
	 * These masks limit bus, device and function to 8, 5 and 3 bits before PCI_Index packs them.
	 */
	private static final int BUS_MAX = 0x000000FF;
	private static final int DEVICE_MAX = 0x0000001F;
	private static final int FUNCTION_MAX = 0x00000007;
	/**
	 * These are register offsets from the GPIO base for the SA20 layout. The SUS_ offsets are for
	 * SA19 and are added after an extra 0x80, and pins 64 to 67 use the SC_ offsets in both
	 * layouts.
	 */
	private static final byte GPIO_USE_SEL1 = 0x00;
	private static final byte GP_IO_SEL1 = 0x04;
	private static final byte GP_LVL1 = 0x0C;
	private static final byte GPO_BLINK1 = 0x18;
	private static final byte GPI_INV1 = 0x2C;
	private static final byte GPIO_USE_SEL2 = 0x30;
	private static final byte GP_IO_SEL2 = 0x34;
	private static final byte GP_LVL2 = 0x38;
	private static final byte GPIO_USE_SEL3 = 0x40;
	private static final byte GP_IO_SEL3 = 0x44;
	private static final byte GP_LVL3 = 0x48;
	private static final byte SC_USE_SEL_95_64 = 0x40;
	private static final byte SC_IO_SEL_95_64 = 0x44;
	private static final byte SC_GP_LVL_95_64 = 0x48;
	private static final byte SUS_USE_SEL_31_0 = 0x0000;
	private static final byte SUS_IO_SEL_31_0 = 0x0004;
	private static final byte SUS_GP_LVL_31_0 = 0x0008;
	private static final byte SUS_USE_SEL_43_32 = 0x0020;
	private static final byte SUS_IO_SEL_43_32 = 0x0024;
	private static final byte SUS_GP_LVL_43_32 = 0x0028;
}
