package JalbeRen;

import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;

/**
 * Placeholder certificate for a key on the HSM that has no certificate stored: it carries only the
 * public key (or nothing). It is not an X.509 certificate, has no encoding and verifies nothing.
 */
public class DumyCertificate extends Certificate
{
	static final long serialVersionUID = 1L;

	private final PublicKey key;

	public DumyCertificate()
	{
		this(null);
	}

	public DumyCertificate(PublicKey key)
	{
		// The type given to Certificate, so getType answers "CryptoServer".
		super("CryptoServer");
		this.key = key;
	}

	public PublicKey getPublicKey()
	{
		return key;
	}

	public byte[] getEncoded()
	{
		// Empty rather than null, so code that reads the encoding gets zero bytes.
		return new byte[0];
	}

	public void verify(PublicKey key) throws SignatureException
	{
		// Always throws, so no verification against this placeholder can pass.
		throw new SignatureException("placeholder certificate");
	}

	public void verify(PublicKey key, String sigProvider) throws SignatureException
	{
		throw new SignatureException("placeholder certificate");
	}

	public String toString()
	{
		return "DumyCertificate[" + key + "]";
	}
}
