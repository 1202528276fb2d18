package com.evtarix.ellatro.virtualcard;

import com.evtarix.smartcard.AbstractCardTerminal;
import com.evtarix.smartcard.SEResetMode;

import java.io.IOException;
import java.util.logging.Logger;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

/**
 * 
 * Remote virtual card implementation of AbstractCardTerminal. Has all of the needed
 * components to simulate an NFC card.
 * 
 * A valid set of Oauth credentials are required in order to connect to
 * the virtual card.
 * 
 */
public class STVirtualCardTerminal extends AbstractCardTerminal
{
    private static final Logger LOGGER = Logger.getLogger(STVirtualCardTerminal.class.getName());
    
    /**
     * 15000 fits in a short, whose maximum is 32767. A larger value would need a wider type.
     */
    private static final short DEFAULT_TRANSMISSION_TIMEOUT = 15000;
    
    private static final String DEFAULT_AUTH_URI = "https://auth.cardservice.example/accounts/Api";
    private RemoteCardConnection connection = null;
    
    private OAuthConsumer consumer = null;
    private String authHttpPostUrl = DEFAULT_AUTH_URI;

    private boolean isConnected = false;
    
    private String issuerToken = null;
    private String issuerSecret = null;
    private String cardToken = null;
    private String cardSecret = null;
    
    /**
     * 
     *  Default constructor, user must manually set credentials.
     */
    public STVirtualCardTerminal()
    {
        
    }
    
    /**
     * 
     * Constructor for STVirtualCardTerminal. See setCredential for parameter information.
     * 
     * @param issuerToken
     * @param issuerSecret
     * @param cardToken
     * @param cardSecret
     * @param authHttpPostUrl optional.
     * 
     * @throws IOException 
     */
    public STVirtualCardTerminal(
            String issuerToken, 
            String issuerSecret, 
            String cardToken, 
            String cardSecret, 
            String authHttpPostUrl) throws IOException
    {
        setCredential(issuerToken, issuerSecret, cardToken, cardSecret, authHttpPostUrl);
    }

    /**
     * 
     * Constructor for STVirtualCardTerminal. See setCredential for parameter information.
     * 
     * @param issuerToken
     * @param issuerSecret
     * @param cardToken
     * @param cardSecret
     * 
     * @throws IOException 
     */
    public STVirtualCardTerminal(
            String issuerToken, 
            String issuerSecret, 
            String cardToken, 
            String cardSecret) throws IOException
    {
        // Passing null selects the default authorization endpoint.
        this(issuerToken, issuerSecret, cardToken, cardSecret, null);
    }
    
    /**
     * 
     * Sets the Oauth credentials for the connection, using the default authorization uri.
     * 
     * @param issuerToken
     * @param issuerSecret
     * @param cardToken
     * @param cardSecret
     * 
     * @throws IOException if disconnection failed, e.g. connection could not be closed  
     */
    public void setCredential(
            String issuerToken, 
            String issuerSecret, 
            String cardToken, 
            String cardSecret) 
    throws IOException
    {
        setCredential(issuerToken, issuerSecret, cardToken, cardSecret, DEFAULT_AUTH_URI);
    }
    
    /**
     * 
     * Sets the Oauth credentials and authorization uri for the connection.
     * 
     * @param issuerToken
     * @param issuerSecret
     * @param cardToken
     * @param cardSecret
     * @param authHttpPostUrl if null or empty the default will be used, 
     *                        which is the default auth endpoint.
     * 
     * @throws IOException if disconnection failed, e.g. connection could not be closed  
     */
    public void setCredential(
            String issuerToken, 
            String issuerSecret, 
            String cardToken, 
            String cardSecret, 
            String authHttpPostUrl) 
    throws IOException
    {
        // Closes any open connection first, because it was signed with the old credentials. The
        // next reset or transmit then reconnects with the new ones. If closing throws, the stored
        // credentials stay unchanged.
        disconnect(false);
        
        // The issuer pair is the OAuth consumer key and secret, and the card pair is the access
        // token and secret used to sign requests.
        consumer = new CommonsHttpOAuthConsumer(issuerToken, issuerSecret);
        consumer.setTokenWithSecret(cardToken, cardSecret);
        
        this.issuerToken = issuerToken;
        this.issuerSecret = issuerSecret;
        this.cardToken = cardToken;
        this.cardSecret = cardSecret;
        
        // A null or empty URL falls back to the default endpoint, so an earlier custom URL never
        // carries over.
        if ( !(authHttpPostUrl == null || authHttpPostUrl.length() == 0) )
        {
            this.authHttpPostUrl = authHttpPostUrl;
        }
        else
        {
            this.authHttpPostUrl = DEFAULT_AUTH_URI;
        }
    }
    
    /*
     *  (non-Javadoc)
     * @see com.evtarix.smartcard.AbstractCardTerminal#connect()
     */
    @Override
    public void connect() throws IOException
    {
        // Failures are swallowed here and isConnected stays false. The next reset or transmit then
        // retries with connect(true), which does throw.
        connect(false);
    }

    /**
     * 
     * Connects to the virtual card.
     * 
     * @param thrwExcepOnFailure whether a connection failure is thrown or silently ignored
     * 
     * @throws IOException if credentials are not set, unauthorized, or other connection problems occur that would prevent
     *                     communication with the virtual card.
     */
    private void connect(boolean thrwExcepOnFailure) throws IOException
    {
        // Reconnecting always drops the current session first, so only one connection is kept
        // open.
        if(isConnected)
        {
            disconnect(false);
        }
        
        LOGGER.info("Connecting to remote card...");
        
        try
        {  
            // A fresh connection is built on every attempt. Before setCredential runs, consumer is
            // still null.
            connection = new RemoteCardConnection(consumer, authHttpPostUrl);
            connection.connect();

            LOGGER.info("Connected!");
            // Set only after connect() returns, so a failed attempt never counts as connected.
            isConnected = true;
        }
        catch(Exception e)
        {
            // Callers only ever see IOException; any other exception is wrapped in one.
            isConnected = false;
            if(thrwExcepOnFailure)
            {
                if(e instanceof IOException)
                {
                    throw (IOException)e;
                }
                else
                {
                    throw new IOException(e);
                }
            }
        }
    }
    
    /**
     * 
     * Disconnects from the virtual card. 
     * 
     * @param force
     * 
     * @throws IOException 
     */
    @Override
    public void disconnect(boolean force) throws IOException
    {
        try
        {
            if(connection != null)
            {
                connection.disconnect();
                LOGGER.info("Disconnected!");
            }
        }
        catch(IOException e)
        {
            throw new IOException(e);
        }
        finally
        {
            // Runs even when closing throws, so the next call opens a new session instead of
            // reusing the old one.
            connection = null;
            isConnected = false;
        }
    }
    
    /*
     *  (non-Javadoc)
     * @see com.evtarix.smartcard.AbstractCardTerminal#reset(SEResetMode)
     */
    @Override
    public byte[] reset(SEResetMode resetMode) throws IOException 
    {
        // Connects on demand, so reset works without calling connect() first.
        if(!isConnected)
        {
            // throws exception on connection failure 
            connect(true); 
        }
        
        TransceiveData transceiveData = new TransceiveData((byte) 1);
        transceiveData.setTimeout(DEFAULT_TRANSMISSION_TIMEOUT);
        transceiveData.packCardReset(true);
        connection.transceive(transceiveData);
        
        // atr is assigned before the null check, so a failed reset leaves it null.
        atr = transceiveData.getNextResponse();
        
        if(atr != null)
        {
            return atr;
        }
        else
        {
            throw new IOException("Virtual Card Reset failed.");
        }
    }

    /*
     *  (non-Javadoc)
     * @see com.evtarix.smartcard.AbstractCardTerminal#eject()
     */
    @Override
    public boolean eject() throws IOException
    {
        // Eject only ends the session and reports success. If disconnect throws, that exception
        // propagates.
        disconnect(false);
        return true;
    }

    /*
     *  (non-Javadoc)
     * @see com.evtarix.smartcard.AbstractCardTerminal#transmit(byte[])
     */
    @Override
    public byte[] transmit(byte[] caApdu) throws IOException
    { 
        // As with reset, transmit connects lazily and throws if it cannot connect.
        if(!isConnected)
        {
            // throws exception on connection failure
            connect(true);
        }
        
        TransceiveData transceiveData = new TransceiveData((byte) 1);
        transceiveData.setTimeout(DEFAULT_TRANSMISSION_TIMEOUT);
        transceiveData.packApdu(caApdu, true);
        connection.transceive(transceiveData);

        // A missing reply is treated as a failure rather than returned as null.
        byte[] response = transceiveData.getNextResponse();
        
        if(response != null)
        {
            return response;
        }
        else
        {
            throw new IOException("Virtual Card Reset failed.");
        }
    }

    /*
     *  (non-Javadoc)
     * @see com.evtarix.smartcard.AbstractCardTerminal#getDeviceID()
     * 
     * Device ID is not supported when using a virtual card. 
     * Returns null.
     */
    @Override
    public String getDeviceID()
    {
        // Remote has no device ID
        return null;
    }
    
    public String getIssuerToken()
    {
        return this.issuerToken;
    }
    
    public String getIssuerSecret()
    {
        return this.issuerSecret;
    }
    
    public String getCardToken()
    {
        return this.cardToken;
    }
    
    public String getCardSecret()
    {
        return this.cardSecret;
    }
    
    public String getServiceEndpoint()
    {
        return this.authHttpPostUrl;
    }
}
