/*
 * Removes the Bluetooth pairing with the device whose address execute receives, under the command
 * name REMOVE_BOND. The address is checked first, then the bond state is read, and only a bonded
 * device is passed to BluetoothReader.removeBond. Each outcome becomes a reply string rather than
 * an exception, and the adapter treats one of these replies as success.
 */
package com.belsato.vh.device.asthmapolis;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.belsato.vh.codec.BluetoothCodec;
import com.belsato.vh.utility.Logger;

public final class RemoveBondCommand extends Command {

    public RemoveBondCommand() {
        super("REMOVE_BOND"); //name of the command
    }

    @Override
    public final String execute(String devicefriendlyName) throws Exception {
        return removeBond(devicefriendlyName);
    }

    /**
     * synchronized on this instance, so overlapping calls on the registered handler run one after
     * another.
     */
    private synchronized String removeBond(String btAddress) {
        if(!BluetoothAdapter.checkBluetoothAddress(btAddress))
        {   
        	return "Device Command BT address is not correct  ";
        }else
        {
        	try
        	{
        		// An address that passed the format check can still be reported here as not
        		// bonded.
        		if (isDeviceBonded(btAddress)) 
        		{
        			final BluetoothDevice mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(btAddress);
        	
        			if(BluetoothCodec.BluetoothReader.removeBond(mDevice))
        			{
        				Logger.i("AsthmapolisAdapter", "Remove Bond Successfull !!!" + btAddress);
        				return "Hub unbounded with device successfully"; 

        			}else  
        			{
        				Logger.e("AsthmapolisAdapter", "Remove Bond failed !!!" + btAddress);
        				return "Device unbonding operation failed ";
        			}
        			
        		}else
        		{
        			Logger.d("AsthmapolisAdapter",btAddress + " Device is not bonded !!!!!" + btAddress);
        			return "Hub not bonded with device";
        		}
        	} catch (Exception e) 
        	{
        		Logger.e("AsthmapolisAdapter", "Remove Bond falied for " + btAddress + " - " + e.getLocalizedMessage(), e);
        		return "Device unbonding operation failed ";
        	}
        }
      
    }

    private static boolean isDeviceBonded(String btAddress) {

		boolean isBonded = false;
		try {
	        // Any exception, such as getRemoteDevice rejecting the address or a missing default
	        // adapter, is logged and reported as not bonded.
	        if (BluetoothAdapter.getDefaultAdapter().getRemoteDevice(btAddress).getBondState() == BluetoothDevice.BOND_BONDED)
	        {
	            isBonded = true;
	        }
		} catch (Exception e)
		{
			Logger.e("AsthmapolisAdapter", "**isDeviceBonding Exception ",
					e);
		}
		return isBonded;
	}
}
