package ncase.dicom;

// Interfile variant of the MAPS service; store and find only log the
// request in debug mode before answering.
public class DicomInterfileService extends DicomMapsService
	{
	public	DicomInterfileService(DicomStream stream)
		{
		super(stream);
		}

	public int dicomStore(DicomMessage dm)
		{
		// Let the base service store first
		int ret = super.dicomStore(dm);
		// A non-zero status from the base store is passed on unchanged.
		if (ret != 0) return ret;

		try {
			if (getDebug()) System.out.println("INTERFILE STORE>>\n" +
												printEnv(dm)); // for debug
			return 0;
			}
		catch (Exception e)
			{
			System.out.println(e.toString());
			// Failure status returned when printing the debug dump throws.
			return 0xC100;
			}
		}

	protected boolean dicomFind(DicomMessage dm)
		{
		DicomPDU pdu;
		// str stays empty, so the first indexOf returns -1 and substring throws; control goes
		// straight to the catch, which sends only the final response.
		String	str = "";
		try	{
			if (getDebug()) System.out.println("INTERFILE FIND>>\n" +
												printEnv(dm)); // for debug
			}
		catch (Exception e)
			{
			System.out.println(e.toString());
			return false;
			}
		if (getDebug())
			{
			System.out.println("FIND RESULTS>>");
			System.out.println("==============\n" + // for debug
					str);
			System.out.println("==============");
			}
		String queryRetrieveLevel = dm.getObjectMessage().getString("[0x0008][0x0052]").trim();

		// Write back the data
		try	{
			// Parse the str that is returned, by line
			int i = 0;
			int k = 1;
			int eol;
			// Ends only by exception: indexOf gives -1 past the last newline and substring then
			// throws, which the outer catch treats as end of list.
			while (true)
				{
				eol = str.indexOf("\n", i);
				String line = str.substring(i, eol);
				i = eol + 1;

				// Skip empty lines
				if (line.length() < 1)
					continue;

				// Send one response PDU for each line
				pdu = makeListResponsePDU(dm, false, 0);
				try	{
					pdu.writePDU(stream);
					}
				catch (Exception e)
					{
					if (getDebug()) System.out.println(e.toString());
					// A write failure here returns false directly; it does not fall into the
					// final-response catch.
					return false;
					}
				if (getDebug()) System.out.println("OUT >>" + pdu.toString());

				// If the query level is image, then please form an image
				// identifier (i.e. the image #) for this msg
				if	(!queryRetrieveLevel.equals("PATIENT"))
					{
					// Left-pads the counter to three characters, e.g. 7 becomes "  7" and 12
					// becomes " 12"; from 1000 on only the last three digits remain.
					String str2 = "   " + k;
					str2 = str2.substring(str2.length()-3, str2.length());
					k++;
					line = "image" + str2 + " " + line;
					}

				pdu = makeListObjectPDU(dm, line);
				try	{
					pdu.writePDU(stream);
					}
				catch (Exception e)
					{
					if (getDebug()) System.out.println(e.toString());
					return false;
					}
				if (getDebug()) System.out.println("OUT >>" + pdu.toString());
				}
			}
		catch (Exception e)
			{
			// No more lines: send the final response
			try	{
				// Final response sent once the line loop ends by exception.
				pdu = makeListResponsePDU(dm, true, 0);
				pdu.writePDU(stream);
				if (getDebug()) System.out.println("OUT >>" + pdu.toString());
				return true;
				}
			catch (Exception e2)
				{
				if (getDebug()) System.out.println(e2.toString());
				return false;
				}
			}
		}

	protected boolean dicomGet(DicomMessage dm) throws DicomException
		{
		try {
			if (getDebug()) System.out.println("IF GET >>\n" +
												printEnv(dm)); // for debug
			}
		catch (Exception e)
			{
			System.out.println("IF GET EXEC>>" + e.toString());
			return false;
			}
		return super.dicomGet(dm);
		}

	protected boolean dicomMove(DicomMessage dm) throws DicomException
		{
		// Move behaves exactly as in the base service.
		return super.dicomMove(dm);
		}
	}
