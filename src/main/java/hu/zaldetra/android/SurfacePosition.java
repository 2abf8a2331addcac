package hu.zaldetra.android;

// a widget's place on the surface, in pixels

class SurfacePosition
{
	float m_posX = 0;
	float m_posY = 0;

	void Set(float x, float y)
	{
		m_posX = x;
		m_posY = y;
	}
}
